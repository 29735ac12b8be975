/*
 * Loads and shows AdMob rewarded ads for the shared RewardedProvider base. Loading wraps the
 * callback-based RewardedAd.load in a suspend call. The base class and the caller's callback are
 * told that loading started, then the request is sent. The callback from buildLoadingCallback
 * records the outcome through onLoadingFinished, notifies the caller and resumes the waiting
 * coroutine. Showing first attaches a full-screen callback that forwards AdMob events to the
 * request callback, then calls show with a listener that passes the earned reward to the base
 * class.
 */
package com.telriro.ads.rewarded.admob

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.telriro.ads.PhAdError
import com.telriro.ads.interstitial.admob.mapToPhAdError
import com.telriro.ads.rewarded.RewardItem
import com.telriro.ads.rewarded.RewardedAdRequestCallback
import com.telriro.ads.rewarded.RewardedLoadingCallback
import com.telriro.ads.rewarded.RewardedProvider
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.configuration.Configuration
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class AdMobRewardedProvider(
    phScope: CoroutineScope,
    private val configuration: Configuration,
    private val analytics: Analytics
) : RewardedProvider<RewardedAd>(phScope) {

    override suspend fun loadRewardedInternal(
        activity: Activity,
        adUnitId: String,
        callback: RewardedLoadingCallback
    ): RewardedAd {
        // Suspends until one of the load callbacks resumes it. Both callbacks check isActive, so a
        // cancelled request is never resumed; cancelling it ends the loading state.
        return suspendCancellableCoroutine { continuation ->

            onLoadingStarted()
            // This is registered before the request is sent, so a cancellation at any later point
            // clears the loading state with a null ad.
            continuation.invokeOnCancellation { onLoadingFinished(null) }
            callback.onLoadingStarted()

            Timber.d("[RewardedManager] AdMob start ad loading. AdUnitId=$adUnitId")

            // This is a plain request with no extra targeting options.
            val adRequest = AdRequest.Builder().build()

            RewardedAd.load(activity, adUnitId, adRequest, buildLoadingCallback(activity, adUnitId, callback, continuation))
        }
    }

    /**
     * Both callbacks act only while the continuation is active, so each load resumes its caller at
     * most once.
     */
    fun buildLoadingCallback(
        activity: Activity,
        adUnitId: String,
        callback: RewardedLoadingCallback,
        continuation: CancellableContinuation<RewardedAd>
    ): RewardedAdLoadCallback = object : RewardedAdLoadCallback() {

        override fun onAdLoaded(ad: RewardedAd) {
            // The continuation may already be cancelled or completed
            if (continuation.isActive) {
                Timber.d("[RewardedManager] AdMob rewarded ad loaded. AdUnitId=${ad.adUnitId}")
                // The paid listener is attached before the ad is handed back, so revenue from a
                // later show is reported. The report uses the ad unit id that was requested,
                // together with the mediation adapter class name.
                ad.onPaidEventListener = OnPaidEventListener { adValue ->
                    analytics.onPaidImpression(
                        adUnitId,
                        adValue,
                        ad.responseInfo.mediationAdapterClassName
                    )
                }
                // The base state is updated first, then the caller's callback runs, and only then
                // does the suspended caller resume. This way the caller already sees the finished
                // loading state.
                onLoadingFinished(ad)
                callback.onLoadingCompleted()
                continuation.resume(ad)
            } else {
                // An ad that arrives after cancellation is only logged. It is not stored or passed
                // to onLoadingFinished.
                Timber.w("[RewardedManager] onAdLoaded. Job not active. Return")
            }
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            if (continuation.isActive) {
                Timber.e("[RewardedManager] AdMob rewarded ad loading failed. Error - ${error.message}")
                onLoadingFinished(null)
                callback.onLoadingFailed(
                    activity,
                    PhAdError.LoadAdError(error.message)
                )
                // The waiting coroutine gets a RuntimeException carrying the SDK message. The
                // caller's callback has already received the same message as a PhAdError.
                continuation.resumeWithException(RuntimeException(error.message))
            } else {
                Timber.d("[RewardedManager] onAdFailedToLoad. Job not active. Return")
            }
        }
    }

    override fun showRewardedInternal(
        activity: Activity,
        rewardedAd: RewardedAd,
        requestCallback: RewardedAdRequestCallback
    ) {
        // The callback is set before show() so the shown and impression events are not missed.
        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Timber.d("[RewardedManager] AdMob onAdFailedToShowFullScreenContent. Error code=${adError.code}")
                // mapToPhAdError turns the AdMob error into the library's own PhAdError type.
                requestCallback.onError(adError.mapToPhAdError)
            }

            override fun onAdShowedFullScreenContent() {
                Timber.d("[RewardedManager] AdMob onAdShowedFullScreenContent")
                requestCallback.onStartShow()
            }

            override fun onAdDismissedFullScreenContent() {
                Timber.d("[RewardedManager] AdMob onAdDismissedFullScreenContent")
                // Dismissal is routed through the base class's onAdClosed rather than straight to
                // the request callback.
                onAdClosed(requestCallback)
            }

            override fun onAdImpression() {
                Timber.d("[RewardedManager] AdMob onAdImpression")
                requestCallback.onImpression()
            }

            override fun onAdClicked() {
                Timber.d("[RewardedManager] AdMob onAdClicked")
                requestCallback.onClick()
            }
        }

        // The reward listener is separate from the full-screen callback. It copies the AdMob
        // reward's type and amount into the library's RewardItem.
        rewardedAd.show(activity) { rewardItem ->
            Timber.d("[RewardedManager] AdMob onUserEarnedReward")
            onRewardGranted(RewardItem(rewardItem.type, rewardItem.amount))
        }
    }
}
