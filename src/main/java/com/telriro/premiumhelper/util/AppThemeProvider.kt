/*
 * Theme id from an AppThemeProvider activity, otherwise -1.
 */
package com.telriro.premiumhelper.util

import android.app.Activity

val Activity.customTheme: Int
    get() = if (this is AppThemeProvider)
        customTheme
    else
        -1
