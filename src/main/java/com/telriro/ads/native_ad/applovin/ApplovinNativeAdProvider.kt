/*
 * Native ad provider built for the APPLOVIN setting; it keeps the application context and adds no
 * members.
 */
package com.telriro.ads.native_ad.applovin

import android.content.Context

import com.telriro.ads.native_ad.NativeAdProvider

import kotlinx.coroutines.CoroutineScope

class ApplovinNativeAdProvider(
    phScope: CoroutineScope,
    private val applicationContext: Context
): NativeAdProvider(phScope) {

}
