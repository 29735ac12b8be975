/*
 * Abstract base for native ad providers, holding the coroutine scope passed in.
 */
package com.telriro.ads.native_ad

import kotlinx.coroutines.CoroutineScope

abstract class NativeAdProvider(private val phScope: CoroutineScope) {
}
