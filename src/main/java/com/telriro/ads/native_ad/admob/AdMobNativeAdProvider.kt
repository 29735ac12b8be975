/*
 * Native ad provider built for the ADMOB setting; it keeps the application context and adds no
 * members.
 */
package com.telriro.ads.native_ad.admob

import android.content.Context

import com.telriro.ads.native_ad.NativeAdProvider

import kotlinx.coroutines.CoroutineScope

class AdMobNativeAdProvider(
    phScope: CoroutineScope,
    private val applicationContext: Context,
): NativeAdProvider(phScope) {

}
