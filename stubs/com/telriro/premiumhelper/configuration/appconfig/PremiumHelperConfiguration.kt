// Stand-in for the premium-helper ads/billing SDK (a paid service that can't be had here): its start-up settings.
package com.telriro.premiumhelper.configuration.appconfig

import android.app.Application

class PremiumHelperConfiguration private constructor(val debug: Boolean, val testAds: Boolean) {
    class Builder(private val application: Application, private val debug: Boolean) {
        private var testAds = false

        fun useTestAds(use: Boolean) = apply { testAds = use }

        fun build() = PremiumHelperConfiguration(debug, testAds)
    }
}
