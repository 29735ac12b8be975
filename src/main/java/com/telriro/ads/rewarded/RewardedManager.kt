/*
 * Shows rewarded ads one request at a time. It rejects premium users and overlapping requests,
 * then hands loading and showing to a provider chosen from the configuration. The requestCallback
 * field serves as the in-progress flag. It is set under a lock in showRewardedAd and cleared when
 * the ad closes, errors or fails to load. The manager passes itself as the loading callback to
 * time loads, and it wraps the caller's callback so its own analytics run before each caller
 * event.
 */
package com.telriro.ads.rewarded

import android.app.Activity
import android.app.Application

import com.telriro.ads.AdType
import com.telriro.ads.PhAdError
import com.telriro.ads.ad_unit_provider.AdUnitIdProvider
import com.telriro.ads.ad_unit_provider.AdUnitIdProviderFactory
import com.telriro.ads.utils.AdsErrorReporter
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.performance.AdsLoadingPerformance

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

class RewardedManager(
    private val phScope: CoroutineScope,
    private val application: Application,
    private val configuration: Configuration,
    private val preferences: Preferences,
    private val analytics: Analytics
) : RewardedApi, RewardedLoadingCallback {
    private val rewardedProviderFactory = RewardedProviderFactory(phScope, analytics)
    private val adUnitIdProviderFactory = AdUnitIdProviderFactory()

    private var rewardedProvider: RewardedProvider<*> = rewardedProviderFactory.createProvider(configuration)
    private var adUnitIdProvider: AdUnitIdProvider = adUnitIdProviderFactory.createAdUnitIdProvider(configuration)

    /**
     * Wall-clock time of the latest load start, set in onLoadingStarted. For example, a start at
     * 1000 ms and a finish at 1800 ms gives a logged duration of 800 ms.
     */
    private var startLoadingTime: Long = 0L
    /**
     * Non-null while a rewarded request is in progress; any showRewardedAd call during that time
     * gets FullscreenAdAlreadyInProgress.
     */
    private var requestCallback: RewardedAdRequestCallback? = null

    fun onConfigurationUpdated() {
        Timber.d("[RewardedManager] onConfigurationReady")
        rewardedProvider = rewardedProviderFactory.createProvider(configuration)
        adUnitIdProvider = adUnitIdProviderFactory.createAdUnitIdProvider(configuration)
    }

    fun onAdsProviderInitCompleted() {
        Timber.d("[RewardedManager] onAdsProviderInitCompleted")
    }

    override fun showRewardedAd(activity: Activity, requestCallback: RewardedAdRequestCallback) {
        Timber.d("[RewardedManager] showRewardedAd")
        // Premium users get UserIsPremium at once, before the in-progress slot is claimed, so the
        // slot stays free.
        if (preferences.hasActivePurchase()) {
            Timber.w("[RewardedManager] User is Premium. Don't show ad for Premium users")
            return requestCallback.onError(PhAdError.UserIsPremium)
        }
        // The check and the set happen under one lock, so two concurrent calls cannot both claim
        // the slot.
        synchronized(this) {
            if (this.requestCallback != null) {
                Timber.w("[RewardedManager] Skip Ad. Previous request still in progress")
                return requestCallback.onError(PhAdError.FullscreenAdAlreadyInProgress)
            }
            this.requestCallback = requestCallback
        }
        // Both the provider and the ad unit ID are read at call time, so a configuration update
        // between requests applies to the next show.
        rewardedProvider.showRewardedAd(
            activity = activity,
            adUnitId = getAdUnitId(),
            loadingCallback = this,
            requestCallback = wrapCallback(activity, requestCallback))
    }

    private fun getAdUnitId(): String = adUnitIdProvider.getRewardedADUnit()

    /**
     * Each wrapped event runs the manager's handler first and then forwards to the caller. Because
     * of this order, the slot is already free when the caller's onClosed or onError runs, so the
     * caller can request another ad from there.
     */
    private fun wrapCallback(activity: Activity, source: RewardedAdRequestCallback): RewardedAdRequestCallback {
        return object : RewardedAdRequestCallback() {
            override fun onStartShow() {
                this@RewardedManager.onStartShow(activity)
                source.onStartShow()
            }

            override fun onImpression() {
                this@RewardedManager.onImpression()
                source.onImpression()
            }

            override fun onClosed() {
                this@RewardedManager.onClosed(activity)
                source.onClosed()
            }

            override fun onError(error: PhAdError) {
                this@RewardedManager.onError(activity, error)
                source.onError(error)
            }

            override fun onClick() {
                this@RewardedManager.onClick()
                source.onClick()
            }

            override fun onRewardGranted(rewardItem: RewardItem) {
                this@RewardedManager.onRewardGranted(rewardItem)
                source.onRewardGranted(rewardItem)
            }

        }
    }

    private fun onStartShow(activity: Activity) {
        Timber.d("[RewardedManager] onStartShow")
        analytics.onAdShown(AdType.REWARDED)
    }

    private fun onImpression() {
        Timber.d("[RewardedManager] onImpression")
    }

    private fun onClosed(activity: Activity) {
        Timber.d("[RewardedManager] onClosed")
        onRewardedEnded(activity)
    }

    private fun onError(
        activity: Activity,
        error: PhAdError
    ) {
        Timber.e("[RewardedManager] onError: error=$error")
        onRewardedEnded(activity)
        AdsErrorReporter.reportAdErrorAsync(activity, "rewarded", error.message)
    }

    private fun onClick() {
        Timber.d("[RewardedManager] onClick")
        analytics.onAdClick(AdType.REWARDED)
    }

    override fun onLoadingStarted() {
        Timber.d("[RewardedManager] onLoadingStarted")
        startLoadingTime = System.currentTimeMillis()
        AdsLoadingPerformance.getInstance().onStartLoadingRewardedAd()
    }

    override fun onLoadingCompleted() {
        onLoadingFinished(success = true)
    }

    /**
     * A load failure frees the in-progress slot so the next showRewardedAd call is not rejected.
     */
    override fun onLoadingFailed(activity: Activity, error: PhAdError.LoadAdError) {
        onLoadingFinished(success = false)
        AdsErrorReporter.reportAdErrorAsync(activity, "rewarded", error.message)
        requestCallback = null
    }

    /**
     * If no start was ever reported, startLoadingTime is still 0, so the logged duration equals
     * the current epoch time.
     */
    private fun onLoadingFinished(success: Boolean) {
        val loadingTime = System.currentTimeMillis() - startLoadingTime
        Timber.d("[RewardedManager] onLoadingFinished:time=$loadingTime")
        AdsLoadingPerformance.getInstance().onEndLoadingRewardedAd(loadingTime)
    }

    /**
     * Ends the in-progress state by clearing the pending callback; both onClosed and onError reach
     * this method.
     */
    private fun onRewardedEnded(activity: Activity) {
        requestCallback = null
    }

    private fun onRewardGranted(reward: RewardItem) {
        Timber.i("[RewardedManager] onRewardGranted: $reward")
    }
}
