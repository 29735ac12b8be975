/*
 * Holds the native ad provider and ad unit ID provider that match the configuration. It builds
 * both at construction and rebuilds both whenever onConfigurationUpdated is called. The two
 * factories are created once and kept, so an update only replaces the two current instances.
 * onAdsProviderInitCompleted only logs.
 */
package com.telriro.ads.native_ad

import android.app.Application

import com.telriro.ads.ad_unit_provider.AdUnitIdProvider
import com.telriro.ads.ad_unit_provider.AdUnitIdProviderFactory
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.configuration.Configuration

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

class NativeAdsManager(
    private val phScope: CoroutineScope,
    private val application: Application,
    private val configuration: Configuration,
    private val analytics: Analytics
) : NativeAdsApi {
    /**
     * Kotlin initializes properties in declaration order, so both factories must stay above the
     * provider fields that call them at construction.
     */
    private val nativeAdProviderFactory = NativeAdsProviderFactory(phScope, application)
    private val adUnitIdProviderFactory = AdUnitIdProviderFactory()

    private var nativeAdProvider: NativeAdProvider = nativeAdProviderFactory.createProvider(configuration)
    private var adUnitIdProvider: AdUnitIdProvider = adUnitIdProviderFactory.createAdUnitIdProvider(configuration)

    fun onConfigurationUpdated() {
        Timber.d("[NativeAdManager] onConfigurationUpdated")
        nativeAdProvider = nativeAdProviderFactory.createProvider(configuration)
        adUnitIdProvider = adUnitIdProviderFactory.createAdUnitIdProvider(configuration)
    }

    fun onAdsProviderInitCompleted() {
        Timber.d("[NativeAdManager] onAdsProviderInitCompleted")
    }
}
