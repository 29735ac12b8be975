/*
 * Loads a saved color theme and paints it onto the premium and contact-support screens.
 * getCurrentTheme reads the system night flag and passes it to getTheme, which parses the JSON
 * saved for that mode. A caller then hands the PHTheme it gets to bindPremiumPhTheme or
 * bindContactSupportPhTheme. The premium binder walks the whole layout with
 * applyMainColorToRelaunchIconsAndFeatures, which calls setTextViewDrawableTint for text views.
 */
package com.telriro.premiumhelper.util.theme

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat

import com.google.gson.Gson
import com.telriro.premium.PremiumActivity
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.support.ContactSupportActivity

class PHThemeHelper(private val context: Context) {
    /**
     * One JSON-encoded PHTheme per mode is read from this file, under the key "dark_theme" or
     * "light_theme".
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getTheme(isDark: Boolean): PHTheme? {
        val key = if (isDark) {
            "dark_theme"
        } else {
            "light_theme"
        }
        // A missing key yields null. Otherwise Gson fills a PHTheme, and fields absent from the
        // JSON keep their null defaults.
        val json = prefs.getString(key, null)
        return if (json != null) {
            gson.fromJson(json, PHTheme::class.java)
        } else {
            null
        }
    }

    fun getCurrentTheme(): PHTheme? {
        // The night bits of uiMode decide the mode. UI_MODE_NIGHT_YES picks dark, while NIGHT_NO
        // or NIGHT_UNDEFINED picks light.
        val isDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        return getTheme(isDark)
    }

    /**
     * Every color must be a string Color.parseColor accepts, such as "#RRGGBB". Colors are parsed
     * without null checks, and premiumIconsColor is forced with !!, so a null there throws.
     */
    fun bindPremiumPhTheme(activity: PremiumActivity<*>, phTheme: PHTheme) {
        val premiumCtaBtn = activity.findViewById<TextView>(R.id.btnCta)
        premiumCtaBtn?.apply {
            setTextColor(Color.parseColor(phTheme.premiumCtaTextColor))
            val tintList = android.content.res.ColorStateList.valueOf(
                Color.parseColor(phTheme.premiumCtaBackgroundColor)
            )
            androidx.core.view.ViewCompat.setBackgroundTintList(this, tintList)
        }
        //bind premium background
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
        // The first child of the content frame is the activity's root layout, which takes the
        // premium background.
        val firstChild = contentView.getChildAt(0)
        firstChild.apply {
            setBackgroundColor(Color.parseColor(phTheme.premiumBackgroundColor))
        } //bind premium icons color
        val mainColor = Color.parseColor(phTheme.premiumIconsColor!!)
        activity.findViewById<ImageView>(R.id.imvCrown)?.apply {
            setColorFilter(mainColor)
        }
        // This recursive pass tints every image and AppCompatTextView under the root with the icon
        // color. The title and secondary colors are set afterwards so they override it for those
        // views.
        applyMainColorToRelaunchIconsAndFeatures(firstChild, mainColor)

        activity.findViewById<TextView>(R.id.tvTitle)?.apply {
            setTextColor(Color.parseColor(phTheme.premiumPrimaryTextColor))
        }
        activity.findViewById<TextView>(R.id.tvTitle)?.apply {
            setTextColor(Color.parseColor(phTheme.premiumPrimaryTextColor))
        }
        // listOfNotNull drops any of these ids the layout lacks, so only present views are
        // recolored.
        val secondaryTextViews = listOfNotNull(
            activity.findViewById<TextView>(R.id.tvSubTitle),
            activity.findViewById<TextView>(R.id.tvPriceOld),
            activity.findViewById<TextView>(R.id.tvPriceCurrent)
        )
        for (textView in secondaryTextViews) {
            textView.setTextColor(Color.parseColor(phTheme.premiumSecondaryTextColor))
        }
        // Update the ProgressBar
        val progressBar = activity.findViewById<ProgressBar>(R.id.progress)
        // The indeterminate spinner is tinted with the secondary text color.
        progressBar.indeterminateDrawable?.let { drawable ->
            val wrappedDrawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(phTheme.premiumSecondaryTextColor))
        }
    }

    fun bindContactSupportPhTheme(activity: ContactSupportActivity, phTheme: PHTheme) {
        val btnSend = activity.findViewById<Button>(R.id.button_send)
        btnSend?.apply {
            // Each color is applied only when set. A null leaves the button's layout styling in
            // place.
            if(phTheme.supportSendBtnBgColor != null) {
                val tintList =
                    android.content.res.ColorStateList.valueOf(Color.parseColor(phTheme.supportSendBtnBgColor))
                androidx.core.view.ViewCompat.setBackgroundTintList(this, tintList)
            }
            if(phTheme.supportSendBtnTextColor != null) {
                setTextColor(Color.parseColor(phTheme.supportSendBtnTextColor))
            }
        }
    }

    fun applyMainColorToRelaunchIconsAndFeatures(view: View, mainColor: Int) {
        // ViewGroups are descended depth-first. Other view types, such as a plain non-AppCompat
        // TextView, are left unchanged.
        when (view) {
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    applyMainColorToRelaunchIconsAndFeatures(view.getChildAt(i), mainColor)
                }
            }

            is ImageView -> {
                view.setColorFilter(mainColor)
            }

            is AppCompatTextView -> {
                view.setTextColor(mainColor)
                setTextViewDrawableTint(view, mainColor)
            }
        }
    }

    fun setTextViewDrawableTint(textView: TextView, mainColor: Int) {
        // The array always holds four slots (left, top, right, bottom), and empty slots are null
        // and skipped.
        val drawables = textView.compoundDrawables
        for (drawable in drawables) {
            drawable?.let {
                // mutate() keeps the tint from spreading to other drawables loaded from the same
                // resource.
                val wrappedDrawable = DrawableCompat.wrap(it.mutate())
                DrawableCompat.setTint(wrappedDrawable, mainColor)
            }
        }
    }
}
