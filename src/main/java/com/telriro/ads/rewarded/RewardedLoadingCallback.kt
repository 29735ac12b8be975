/*
 * Lets a rewarded ad load report when it starts, completes or fails; RewardedManager implements it
 * to time loads.
 */
package com.telriro.ads.rewarded

import android.app.Activity

import com.telriro.ads.PhAdError

interface RewardedLoadingCallback {

    /**
     * Called when loading starts
     */
    fun onLoadingStarted()

    fun onLoadingCompleted()

    fun onLoadingFailed(activity: Activity, error: PhAdError.LoadAdError)

}
