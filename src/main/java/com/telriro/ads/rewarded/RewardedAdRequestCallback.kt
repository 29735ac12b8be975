/*
 * Rewarded fullscreen callback; its base onRewardGranted throws, so subclasses that receive
 * rewards override it.
 */
package com.telriro.ads.rewarded

import com.telriro.ads.FullscreenAdRequestCallback

open class RewardedAdRequestCallback(): FullscreenAdRequestCallback(true) {

    open fun onRewardGranted(rewardItem: RewardItem) {
        throw NullPointerException()
    }

}
