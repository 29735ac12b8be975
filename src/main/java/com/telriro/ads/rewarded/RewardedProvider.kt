/*
 * Base for rewarded ad providers. showRewardedAd launches a coroutine that loads an ad through the
 * subclass and then shows it. A missing ad or any thrown exception becomes an error on the request
 * callback. A shared isLoading flag makes loadRewarded return null while a load is running. A
 * reward granted during display is held until the ad closes.
 */
package com.telriro.ads.rewarded

import android.app.Activity

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.telriro.ads.PhAdError

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import timber.log.Timber

abstract class RewardedProvider<AdType>(private val phScope: CoroutineScope) {

    /**
     * Set by onLoadingStarted and cleared by onLoadingFinished; while it is true, loadRewarded
     * skips loading and returns null.
     */
    private var isLoading = AtomicBoolean(false)
    private var grantedReward: RewardItem? = null

    fun isRewardedLoading(): Boolean {
        return isLoading.get()
    }

    fun onLoadingStarted() {
        isLoading.set(true)
    }

    fun onLoadingFinished(ad: AdType?) {
        isLoading.set(false)
    }

    fun onRewardGranted(reward: RewardItem) {
        grantedReward = reward
    }

    /**
     * Delivers onClosed first, then the held reward if one was granted. It then clears the reward
     * so each reward is delivered at most once.
     */
    fun onAdClosed(requestCallback: RewardedAdRequestCallback) {
        requestCallback.onClosed()
        grantedReward?.let {
            requestCallback.onRewardGranted(it)
            grantedReward = null
        }
    }

    abstract suspend fun loadRewardedInternal(
        activity: Activity,
        adUnitId: String,
        callback: RewardedLoadingCallback
    ): AdType?

    suspend fun loadRewarded(
        activity: Activity,
        adUnitId: String,
        callback: RewardedLoadingCallback
    ): AdType? {
        Timber.d("[RewardedManager] loadRewarded:adUnitId=$adUnitId")
        if (isRewardedLoading()) {
            Timber.d("[RewardedManager] Rewarded Ad loading in progress")
            return null
        }
        return loadRewardedInternal(activity, adUnitId, callback)
    }

    abstract fun showRewardedInternal(
        activity: Activity,
        ad: AdType,
        requestCallback: RewardedAdRequestCallback
    )

    fun showRewardedAd(
        activity: Activity,
        adUnitId: String,
        loadingCallback: RewardedLoadingCallback,
        requestCallback: RewardedAdRequestCallback
    ) {
        // Prefers the activity's lifecycle scope, so the load-and-show coroutine is cancelled when
        // that activity is destroyed; otherwise it uses phScope.
        val coroutineScope = (activity as? LifecycleOwner)?.lifecycleScope ?: phScope
        coroutineScope.launch {
            try {
                val rewardedAd = loadRewarded(activity, adUnitId, loadingCallback)
                if (rewardedAd == null) {
                    requestCallback.onError(
                        PhAdError.FullscreenAdNotReady
                    )
                } else {
                    showRewardedInternal(activity, rewardedAd, requestCallback)
                }
            } catch (e: Exception) {
                requestCallback.onError(PhAdError.fromThrowable(e))
            }
        }
    }

}
