/*
 * Wraps the PremiumHelper library in one object, so the app reaches ads, purchases, consent,
 * settings, analytics and remote config through short methods. initialize sets up the helper
 * singleton with the Application and turns test ads off. Every other method except
 * buildDefaultSettingsConfig fetches that singleton through PremiumHelper.getInstance(), so it
 * relies on initialize having run. Most methods pass their arguments straight to one of the
 * singleton's sub-APIs and return its result unchanged.
 */
package cam.camy.ph

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.telriro.ads.FullscreenAdRequestCallback
import com.telriro.ads.banner.Banner
import com.telriro.ads.banner.BannerSize
import com.telriro.ads.rewarded.RewardedAdRequestCallback
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration
import com.telriro.premiumhelper.ui.settings.Settings
import timber.log.Timber

object PhUtils {

    /**
     * A plain shared flag; no method in this object reads or changes it.
     */
    var wasMainActivityCreated = false

    fun initialize(application: Application) {
        PremiumHelper.initialize(
            application,
            PremiumHelperConfiguration.Builder(
                application,
                false
            ).useTestAds(false).build()
        )
    }

    fun hasActivePurchase(): Boolean {
        return PremiumHelper.getInstance().hasActivePurchase()
    }

    /**
     * The default is a fresh FullscreenAdRequestCallback, so callers that ignore the ad result can
     * omit it.
     */
    fun showInterstitialAd(activity: Activity, requestCallback: FullscreenAdRequestCallback = FullscreenAdRequestCallback()) {
        PremiumHelper.getInstance().adsApi.interstitialsApi.showInterstitialAd(
            activity,
            requestCallback
        )
    }

    fun showRewardedAd(activity: Activity, requestCallback: RewardedAdRequestCallback) {
        PremiumHelper.getInstance().adsApi.rewardedApi.showRewardedAd(
            activity,
            requestCallback
        )
    }

    /**
     * A null offeringId is handed to the library as it is.
     */
    fun showPremiumOffering(activity: Activity, offeringId: String?) {
        PremiumHelper.getInstance().showPremiumOffering(activity, offeringId)
    }

    fun onHappyMoment(appCompatActivity: AppCompatActivity, actionId: Int) {
        // The log records only the activity's simple class name, for example "MainActivity".
        Timber.d("onHappyMoment: Activity=%s", appCompatActivity::class.java.simpleName)
        PremiumHelper.getInstance().onHappyMoment(appCompatActivity, -1, actionId)
    }

    fun showTermsAndConditions(appCompatActivity: AppCompatActivity) {
        PremiumHelper.getInstance().showTermsAndConditions(appCompatActivity)
    }

    fun sendEmail(activity: Activity) {
        PremiumHelper.getInstance().contactSupportApi.sendEmail(activity)
    }

    fun shareMyApp(context: Context) {
        PremiumHelper.getInstance().shareApi.shareApp(context)
    }

    fun ignoreNextAppStart() {
        PremiumHelper.getInstance().ignoreNextAppStart()
    }

    fun showPrivacyPolicy(activity: Activity) {
        PremiumHelper.getInstance().showPrivacyPolicy(activity)
    }

    fun showRateDialog(fm: FragmentManager) {
        PremiumHelper.getInstance().showRateDialog(fm)
    }

    fun openPhSettings(
        context: Context,
        config: Settings.Config = buildDefaultSettingsConfig()
    ) {
        PremiumHelper.getInstance().settingsApi.openSettingActivity(
            context,
            config
        )
    }

    fun buildDefaultSettingsConfig(): Settings.Config {
        // The builder is used with no options set, so the config holds only the builder's
        // defaults.
        return Settings.Config.Builder().build()
    }

    fun setNightMode() {
        return PremiumHelper.getInstance().utils.setNightMode()
    }

    // ZIPO PREMIUM HELPER SMART INTERSTITIAL MANAGER
    // Do not give interstitial in next activity, fragment or transition

    fun skipNextActivityInterstitial() {
        PremiumHelper.getInstance().skipNextActivityInterstitial()
    }

    fun skipNextFragmentInterstitial() {
        PremiumHelper.getInstance().skipNextFragmentInterstitial()
    }

    fun skipNextTransitionInterstitial() {
        PremiumHelper.getInstance().skipNextTransitionInterstitial()
    }

    fun showConsentDialog(activity: AppCompatActivity) {
        PremiumHelper.getInstance().showConsentDialog(activity)
    }

    fun isConsentAvailable(): Boolean =
        PremiumHelper.getInstance().isConsentAvailable

    fun sendEvent(name: String) {
        PremiumHelper.getInstance().analytics.sendEvent(name)
    }

    /**
     * This is a suspend call, so it must run inside a coroutine; it returns null when the library
     * yields no banner.
     */
    suspend fun loadBanner(
        size: BannerSize
    ): Banner? = PremiumHelper.getInstance().adsApi.bannersApi.loadBanner(size)

    fun getRemoteConfigBoolean(key: String, defaultValue: Boolean): Boolean {
        // defaultValue goes along with the key to the helper's configuration lookup, and its type
        // fixes the Boolean result.
        return PremiumHelper.getInstance().configuration.get(key, defaultValue)
    }
}
