/*
 * Loads and shows AppLovin MAX rewarded ads for the shared rewarded provider base, turning the
 * SDK's listener-driven load into a suspending call. loadRewardedInternal attaches a revenue
 * listener and a load listener, starts the load, and suspends until that listener resumes it with
 * the ad or an exception. showRewardedInternal then replaces the listener on the same ad with one
 * that forwards clicks, display events, display errors, closing and rewards. Since each phase
 * swaps the single listener, load events arriving after showing starts are not seen.
 */
package com.telriro.ads.rewarded.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.telriro.ads.PhAdError
import com.telriro.ads.interstitial.applovin.mapToPhAdError
import com.telriro.ads.rewarded.RewardItem
import com.telriro.ads.rewarded.RewardedAdRequestCallback
import com.telriro.ads.rewarded.RewardedLoadingCallback
import com.telriro.ads.rewarded.RewardedProvider
import com.telriro.ads.utils.ApplovinRevenueHelper
import com.telriro.premiumhelper.PremiumHelper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ApplovinRewardedProvider(phScope: CoroutineScope) :
    RewardedProvider<MaxRewardedAd>(phScope) {

    override suspend fun loadRewardedInternal(
        activity: Activity,
        adUnitId: String,
        callback: RewardedLoadingCallback
    ): MaxRewardedAd {
        return suspendCancellableCoroutine { continuation ->
            onLoadingStarted()
            // If the waiting coroutine is cancelled, the base class is told loading ended with no
            // ad, so its loading state does not stay open.
            continuation.invokeOnCancellation { onLoadingFinished(null) }
            callback.onLoadingStarted()
            Timber.d("[RewardedManager] Applovin start ad loading. AdUnitId=$adUnitId")

            val rewardedAd = MaxRewardedAd.getInstance(adUnitId)
            // Each paid impression's revenue data is converted and reported to analytics,
            // independently of the load and show listeners.
            rewardedAd.setRevenueListener { ad ->
                PremiumHelper.getInstance().analytics.onPaidImpression(
                    ApplovinRevenueHelper.convertParameters(ad)
                )
            }
            // The listener must be in place before loadAd, otherwise the load result would not
            // reach the continuation.
            rewardedAd.setListener(
                buildLoadingCallback(activity, rewardedAd, callback, continuation)
            )
            rewardedAd.loadAd()
        }
    }

    /**
     * The returned listener only reacts to load outcomes; every display-related method is
     * deliberately empty because showing installs its own listener.
     */
    fun buildLoadingCallback(
        activity: Activity,
        rewardedAd: MaxRewardedAd,
        callback: RewardedLoadingCallback,
        continuation: CancellableContinuation<MaxRewardedAd>
    ) = object : MaxRewardedAdListener {
        override fun onAdClicked(ad: MaxAd) {}

        override fun onAdLoadFailed(adUnit: String, error: MaxError) {
            // A cancelled or already resumed continuation is left alone, since resuming it a
            // second time would throw.
            if (!continuation.isActive) {
                Timber.d("[RewardedManager] onAdFailedToLoad. Job not active. Return")
                return
            }
            Timber.e("[RewardedManager] Applovin rewarded loading failed. Error - ${error.message}")
            // State is cleared and the caller's callback notified before the suspended load fails
            // with the SDK error message.
            onLoadingFinished(null)
            callback.onLoadingFailed(activity, PhAdError.LoadAdError(error.message))
            continuation.resumeWithException(Throwable(error.message))
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

        override fun onAdDisplayed(ad: MaxAd) {}

        override fun onAdHidden(ad: MaxAd) {}

        override fun onAdLoaded(ad: MaxAd) {
            if (!continuation.isActive) {
                Timber.w("[RewardedManager] onAdLoaded. Job not active. Return")
                return
            }
            Timber.d("[RewardedManager] Applovin rewarded loaded. AdUnitId=${ad.adUnitId}")
            // The base class receives the loaded ad before the callback and the resumed coroutine,
            // so it holds the ad by the time loading is reported complete.
            onLoadingFinished(rewardedAd)
            callback.onLoadingCompleted()
            continuation.resume(rewardedAd)
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {}
    }

    override fun showRewardedInternal(
        activity: Activity,
        rewardedAd: MaxRewardedAd,
        requestCallback: RewardedAdRequestCallback
    ) {
        // Replaces the load listener, so from here on SDK events go to the request callback.
        rewardedAd.setListener(buildShowCallback(requestCallback))
        rewardedAd.showAd(activity)
    }

    fun buildShowCallback(callback: RewardedAdRequestCallback) =
        object : MaxRewardedAdListener {
            override fun onAdClicked(ad: MaxAd) {
                Timber.d("[RewardedManager] Applovin onAdClicked")
                callback.onClick()
            }

            override fun onAdLoadFailed(adUnit: String, error: MaxError) {}

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                Timber.d("[RewardedManager] Applovin onAdDisplayFailed. Error code=${error.code}")
                callback.onError(error.mapToPhAdError())
            }

            override fun onAdLoaded(ad: MaxAd) {}

            // A successful display is reported both as the start of showing and as an impression.
            override fun onAdDisplayed(ad: MaxAd) {
                Timber.d("[RewardedManager] Applovin onAdDisplayed")
                callback.onStartShow()
                callback.onImpression()
            }

            override fun onAdHidden(ad: MaxAd) {
                Timber.d("[RewardedManager] Applovin onAdHidden")
                // Closing is delegated to the base class together with the request callback.
                onAdClosed(callback)
            }

            override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                Timber.d("[RewardedManager] Applovin onUserRewarded: $reward")
                // The SDK reward's label and amount are wrapped in a RewardItem for the base
                // class.
                onRewardGranted(RewardItem(reward.label, reward.amount))
            }
        }
}
