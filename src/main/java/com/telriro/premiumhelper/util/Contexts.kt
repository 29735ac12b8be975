/*
 * Read a boolean or integer resource and return it as text, e.g. true or 42.
 */
package com.telriro.premiumhelper.util

import android.content.Context
import androidx.annotation.BoolRes
import androidx.annotation.IntegerRes

internal fun Context.getBoolString(@BoolRes id: Int) = resources.getBoolean(id).toString()

internal fun Context.getIntString(@IntegerRes id: Int) = resources.getInteger(id).toString()
