/*
 * Picks the native ad provider class from the configured ads provider value. It falls back to the
 * configuration entry's default when the value names no known provider. Each call reads the
 * configuration again and returns a new provider bound to the given scope and application.
 */
package com.telriro.ads.native_ad

import android.app.Application

import com.telriro.ads.native_ad.admob.AdMobNativeAdProvider
import com.telriro.ads.native_ad.applovin.ApplovinNativeAdProvider
import com.telriro.premiumhelper.BuildConfig
import com.telriro.premiumhelper.configuration.Configuration

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class NativeAdsProviderFactory(
    private val phScope: CoroutineScope,
    private val application: Application
) {
    fun createProvider(configuration: Configuration): NativeAdProvider {
        val entry = BuildConfig.PH_ADS_PROVIDER
        val value = with(configuration) { configuration.getValue(entry.key, entry.default) }
        // Fall back to the entry's default when the remote value is not a known provider
        val adsProvider = try {
            // The value is upper-cased with Locale.ROOT before matching, so matching ignores case;
            // for example "admob" becomes ADMOB.
            enumValueOf<Configuration.AdsProvider>(value.uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            Timber.e(
                "Invalid remote value for for '" + entry.key.javaClass.simpleName + "': " + value +
                    ". Returning key's default value."
            )
            // If the default also names no AdsProvider constant, this second enumValueOf throws
            // IllegalArgumentException to the caller.
            enumValueOf<Configuration.AdsProvider>(entry.default.uppercase(Locale.ROOT))
        }
        return when (adsProvider) {
            Configuration.AdsProvider.ADMOB -> {
                AdMobNativeAdProvider(phScope, application)
            }
            Configuration.AdsProvider.APPLOVIN -> {
                ApplovinNativeAdProvider(phScope, application)
            }
        }
    }
}
