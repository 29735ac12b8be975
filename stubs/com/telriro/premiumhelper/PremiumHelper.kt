// Stand-in for the premium-helper ads/billing SDK (a paid service that can't be had here): unpaid, shows no ads, opens nothing.
package com.telriro.premiumhelper

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.telriro.ads.FullscreenAdRequestCallback
import com.telriro.ads.banner.Banner
import com.telriro.ads.banner.BannerSize
import com.telriro.ads.rewarded.RewardedAdRequestCallback
import com.telriro.ads.rewarded.RewardedApi
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration
import com.telriro.premiumhelper.ui.settings.Settings
import timber.log.Timber

/**
 * Purchases live in the shared preferences [PURCHASES] under [ACTIVE_PURCHASE]; no billing service
 * is reachable here, so nothing in the app ever writes it (only test code may).
 */
class PremiumHelper private constructor(
    private val application: Application,
    val appConfiguration: PremiumHelperConfiguration,
) {
    val adsApi = AdsApi()
    val contactSupportApi = ContactSupportApi()
    val shareApi = ShareApi()
    val settingsApi = SettingsApi()
    val utils = Utils()
    val analytics = Analytics()
    val configuration = Configuration()

    /** Consent forms come from the ads service, which is not reachable here. */
    val isConsentAvailable: Boolean get() = false

    fun hasActivePurchase(): Boolean =
        application.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).getBoolean(ACTIVE_PURCHASE, false)

    fun showPremiumOffering(activity: Activity, offeringId: String?) = Timber.d("no offering screen: %s", offeringId)

    fun onHappyMoment(activity: AppCompatActivity, delay: Int, actionId: Int) = Timber.d("happy moment %d", actionId)

    fun showTermsAndConditions(activity: AppCompatActivity) = Timber.d("no terms screen")

    fun showPrivacyPolicy(activity: Activity) = Timber.d("no privacy screen")

    fun showRateDialog(fm: FragmentManager) = Timber.d("no rate dialog")

    fun showConsentDialog(activity: AppCompatActivity) = Timber.d("no consent dialog")

    fun ignoreNextAppStart() = Timber.d("no app-start ad to skip")

    fun skipNextActivityInterstitial() = Timber.d("no interstitial to skip")

    fun skipNextFragmentInterstitial() = Timber.d("no interstitial to skip")

    fun skipNextTransitionInterstitial() = Timber.d("no interstitial to skip")

    class AdsApi {
        val interstitialsApi = InterstitialsApi()
        val rewardedApi: RewardedApi = object : RewardedApi {
            override fun showRewardedAd(activity: Activity, requestCallback: RewardedAdRequestCallback) =
                Timber.d("no rewarded ad")
        }
        val bannersApi = BannersApi()
    }

    class InterstitialsApi {
        fun showInterstitialAd(activity: Activity, requestCallback: FullscreenAdRequestCallback) =
            Timber.d("no interstitial ad")
    }

    class BannersApi {
        suspend fun loadBanner(size: BannerSize): Banner? = null
    }

    class ContactSupportApi {
        fun sendEmail(activity: Activity) = Timber.d("no support email")
    }

    class ShareApi {
        fun shareApp(context: Context) = Timber.d("no app link to share")
    }

    class SettingsApi {
        fun openSettingActivity(context: Context, config: Settings.Config) = Timber.d("no settings screen")
    }

    class Utils {
        fun setNightMode() = Timber.d("no theme to switch")
    }

    class Analytics {
        fun sendEvent(name: String) = Timber.d("event %s", name)
    }

    /** Remote configuration: no values arrive here, so every key has its default. */
    class Configuration {
        fun get(key: String, default: Boolean): Boolean = default
    }

    companion object {
        const val PURCHASES = "premium_helper"
        const val ACTIVE_PURCHASE = "has_active_purchase"
        private var instance: PremiumHelper? = null

        fun initialize(application: Application, configuration: PremiumHelperConfiguration) {
            instance = PremiumHelper(application, configuration)
        }

        fun getInstance(): PremiumHelper =
            instance ?: throw IllegalStateException("PremiumHelper.initialize was not called")
    }
}
