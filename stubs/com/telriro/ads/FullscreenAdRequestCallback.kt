// Stand-in for the premium-helper ads/billing SDK (a paid service that can't be had here): callback of a full-screen ad request.
package com.telriro.ads

open class FullscreenAdRequestCallback(val rewarded: Boolean = false)
