/*
 * Reward reported for a rewarded ad: a type name and an amount.
 */
package com.telriro.ads.rewarded

data class RewardItem(val rewardType: String, val amount: Int)
