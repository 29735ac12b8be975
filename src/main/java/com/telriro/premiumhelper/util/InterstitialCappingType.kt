package com.telriro.premiumhelper.util

/**
 * Specifies the calculation logic for the interstitial ad capping.
 */
sealed interface InterstitialCappingType {
    /**
     * Sealed, so a when over these two objects needs no else branch.
     */
    object OnAction : InterstitialCappingType

    object Default : InterstitialCappingType
}
