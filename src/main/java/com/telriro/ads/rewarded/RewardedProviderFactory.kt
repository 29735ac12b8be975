/*
 * Chooses which rewarded-ad provider to build from a remote configuration value. The value is read
 * as a string and matched to an AdsProvider enum constant without regard to case, with the entry's
 * default used when it does not match. The chosen constant picks the provider class, and each
 * provider is given the shared coroutine scope.
 */
package com.telriro.ads.rewarded

import com.telriro.ads.rewarded.admob.AdMobRewardedProvider
import com.telriro.ads.rewarded.applovin.ApplovinRewardedProvider
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.configuration.Configuration
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber
import java.util.Locale

class RewardedProviderFactory(
    private val phScope: CoroutineScope,
    private val analytics: Analytics
) {

    fun createProvider(configuration: Configuration): RewardedProvider<*> {
        val entry = BuildConfig.PH_ADS_PROVIDER
        // The fetched value must be a String; any other type fails this cast before parsing
        // starts.
        val value = configuration.getValue(configuration, entry.key, entry.default) as String
        // Falls back to the entry's default when the remote value is not a known provider
        val provider = try {
            // Locale.ROOT keeps the case conversion the same on every device, so "admob" always
            // becomes "ADMOB" even under locales with special casing rules.
            Configuration.AdsProvider.valueOf(value.uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            Timber.e(
                "Invalid remote value for for '${entry.key}': $value. Returning key's default value."
            )
            // If the default string is not an enum name either, this valueOf throws and nothing
            // here catches it.
            Configuration.AdsProvider.valueOf((entry.default as String).uppercase(Locale.ROOT))
        }
        // The when covers every enum constant, so adding a provider constant requires a new branch
        // here.
        return when (provider) {
            Configuration.AdsProvider.ADMOB -> AdMobRewardedProvider(phScope, configuration, analytics)
            Configuration.AdsProvider.APPLOVIN -> ApplovinRewardedProvider(phScope)
        }
    }
}
