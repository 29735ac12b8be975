/*
 * Activity extension helpers that classify activities as intro, ad or relaunch-eligible screens,
 * and that set up edge-to-edge drawing and inset padding. isAllowedForRelaunch builds on
 * isAdActivity. It and isIntroActivity both read the PremiumHelper singleton through getInstance.
 * handleInsets reads the first child of the content frame, so it belongs after the content view is
 * set.
 */
package com.telriro.premiumhelper.util

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.android.billingclient.api.ProxyBillingActivity
import com.applovin.adview.AppLovinFullscreenActivity
import com.facebook.ads.AudienceNetworkActivity
import com.google.android.gms.ads.AdActivity
import com.telriro.premium.relaunch.RelaunchActivity
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ui.splash.WarmSplashActivity

internal fun Activity.doIfCompat(action: AppCompatActivity.() -> Unit) {
    if (this is AppCompatActivity) {
        action()
    } else {
        errorOrCrash("Please use AppCompatActivity for ${this::class.java.name}")
    }
}

/**
 * Compares exact classes, so a subclass of the configured intro activity does not match.
 */
internal fun Activity.isIntroActivity() = this::class.java == PremiumHelper.getInstance().configuration.appConfig.introActivityClass

internal fun Activity.isAdActivity() = this is AdActivity || this is AppLovinFullscreenActivity || this is AudienceNetworkActivity

/**
 * False for billing proxy, warm splash, relaunch and ad screens, and for an AppCompat activity
 * while the rate helper reports it is showing on it.
 */
internal fun Activity.isAllowedForRelaunch(): Boolean =
    !(this is ProxyBillingActivity ||
            this is WarmSplashActivity ||
            this is RelaunchActivity ||
            this.isAdActivity() ||
            (this is AppCompatActivity && PremiumHelper.getInstance().rateHelper.isShowing(this)))

internal fun ComponentActivity.enableThemedEdgeToEdge() {
    enableEdgeToEdge(
        statusBarStyle = SystemBarStyle.auto(
            Color.TRANSPARENT,
            Color.TRANSPARENT
        ) { resources ->
            // The theme's windowLightStatusBar wins over the system night mode
            val attrs = intArrayOf(android.R.attr.windowLightStatusBar)
            val typedArray = theme.obtainStyledAttributes(attrs)
            // Null when the theme does not set the attribute, which leaves the decision to night
            // mode.
            val themedFlag = if (typedArray.hasValue(0)) typedArray.getBoolean(0, false) else null
            typedArray.recycle()

            val systemFlag = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            // The lambda answers whether the bar counts as dark: windowLightStatusBar=false gives
            // true (light icons) even in day mode, and with no theme value night mode decides.
            themedFlag?.not() ?: systemFlag
        }
    )
}

internal fun Activity.handleInsets(topView: View? = null, bottomView: View? = null) {
    // Returns without installing a listener when the content frame has no child yet.
    val rootView = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return

    // Without explicit views, both paddings go on the root view; each side keeps the view's other
    // existing padding.
    val topPaddingTarget = topView ?: rootView
    val bottomPaddingTarget = bottomView ?: rootView

    ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, windowInsets ->
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

        topPaddingTarget.setPadding(
            topPaddingTarget.paddingLeft,
            insets.top,
            topPaddingTarget.paddingRight,
            topPaddingTarget.paddingBottom
        )
        bottomPaddingTarget.setPadding(
            bottomPaddingTarget.paddingLeft,
            bottomPaddingTarget.paddingTop,
            bottomPaddingTarget.paddingRight,
            insets.bottom
        )

        // Consuming keeps the same insets from reaching child views, so they do not pad a second
        // time.
        WindowInsetsCompat.CONSUMED
    }
}
