/*
 * Native ads interface that NativeAdsManager implements; it declares no members.
 */
package com.telriro.ads.native_ad

interface NativeAdsApi {

}
