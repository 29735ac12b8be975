package cam.camy.ph

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import cam.camy.ActivitiesListener
import com.telriro.ads.rewarded.RewardItem
import com.telriro.ads.rewarded.RewardedAdRequestCallback
import org.webrtc.Camera2SessionWithTorch
import timber.log.Timber
import unnamed.PhWrapper
import unnamed.VisionMode

/**
 * The app's side of the PhWrapper pigeon API: each Dart call goes to PhUtils, on the activity in
 * front (the Flutter host when no other one is). A call that throws answers Dart with the error.
 */
class PhWrapperImpl(private val host: Activity) : PhWrapper {
    private val activity: Activity
        get() = ActivitiesListener.topActivity?.get()?.takeUnless { it.isFinishing } ?: host

    /** PhUtils shows some screens only over an AppCompatActivity. */
    private fun compatActivity(): AppCompatActivity = activity as? AppCompatActivity
        ?: throw IllegalStateException("${activity.javaClass.simpleName} is not an AppCompatActivity")

    private fun <T> answer(callback: (Result<T>) -> Unit, block: () -> T) = callback(runCatching(block))

    override fun hasActivePurchase(callback: (Result<Boolean>) -> Unit) = answer(callback) { PhUtils.hasActivePurchase() }

    override fun showInterstitialAd(callback: (Result<Unit>) -> Unit) = answer(callback) { PhUtils.showInterstitialAd(activity) }

    override fun showPremiumOffering(placement: String, callback: (Result<Unit>) -> Unit) =
        answer(callback) { PhUtils.showPremiumOffering(activity, placement) }

    // Dart tells when the moment happened, not an action to follow it: no action (-1).
    override fun onHappyMoment(timestamp: Long, callback: (Result<Unit>) -> Unit) =
        answer(callback) { PhUtils.onHappyMoment(compatActivity(), -1) }

    override fun showTermsAndConditions(callback: (Result<Unit>) -> Unit) =
        answer(callback) { PhUtils.showTermsAndConditions(compatActivity()) }

    override fun showPrivacyPolicy(callback: (Result<Unit>) -> Unit) = answer(callback) { PhUtils.showPrivacyPolicy(activity) }

    override fun sendEmail(callback: (Result<Unit>) -> Unit) = answer(callback) { PhUtils.sendEmail(activity) }

    override fun shareMyApp(callback: (Result<Unit>) -> Unit) = answer(callback) { PhUtils.shareMyApp(activity) }

    override fun ignoreNextAppStart(callback: (Result<Unit>) -> Unit) = answer(callback) { PhUtils.ignoreNextAppStart() }

    override fun skipNextActivityInterstitial(callback: (Result<Unit>) -> Unit) =
        answer(callback) { PhUtils.skipNextActivityInterstitial() }

    override fun skipNextFragmentInterstitial(callback: (Result<Unit>) -> Unit) =
        answer(callback) { PhUtils.skipNextFragmentInterstitial() }

    override fun skipNextTransitionInterstitial(callback: (Result<Unit>) -> Unit) =
        answer(callback) { PhUtils.skipNextTransitionInterstitial() }

    override fun showConsentDialog(callback: (Result<Unit>) -> Unit) =
        answer(callback) { PhUtils.showConsentDialog(compatActivity()) }

    override fun isConsentAvailable(callback: (Result<Boolean>) -> Unit) = answer(callback) { PhUtils.isConsentAvailable() }

    override fun showRateDialog(callback: (Result<Unit>) -> Unit) = answer(callback) {
        val fm = (activity as? FragmentActivity)?.supportFragmentManager
            ?: throw IllegalStateException("${activity.javaClass.simpleName} has no fragment manager")
        PhUtils.showRateDialog(fm)
    }

    override fun sendEvent(eventName: String, callback: (Result<Unit>) -> Unit) = answer(callback) { PhUtils.sendEvent(eventName) }

    override fun goToSettings(callback: (Result<Unit>) -> Unit) = answer(callback) { PhUtils.openPhSettings(activity) }

    // Answered once the ad is asked for; the reply has no room for the reward.
    override fun showRewardedAd(callback: (Result<Unit>) -> Unit) = answer(callback) {
        PhUtils.showRewardedAd(activity, object : RewardedAdRequestCallback() {
            override fun onRewardGranted(rewardItem: RewardItem) = Timber.d("reward %s", rewardItem)
        })
    }

    override fun setVisionMode(mode: VisionMode, callback: (Result<Unit>) -> Unit) =
        answer(callback) { Camera2SessionWithTorch.nightModeEnabled = mode == VisionMode.NIGHT }

    override fun getRemoteConfigBoolean(key: String, defaultValue: Boolean, callback: (Result<Boolean>) -> Unit) =
        answer(callback) { PhUtils.getRemoteConfigBoolean(key, defaultValue) }
}
