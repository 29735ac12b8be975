package com.telriro.ads.rewarded

import android.app.Activity

/**
 * Interface for rewarded ads operations
 */
interface RewardedApi  {

    /**
     * Display a rewarded ad.
     *
     * @param activity The activity context
     */
    fun showRewardedAd(activity: Activity, requestCallback: RewardedAdRequestCallback)

}
