/*
 * Reads a string-array resource into a String array.
 */
package com.telriro.premiumhelper.util

import android.content.Context

/**
 * Converts R.array resource into Kotlin array
 */
internal fun resourceArrayToTypedArray(context: Context, resource: Int): Array<String> {
    val ta = context.resources.obtainTypedArray(resource)
    val array = arrayListOf<String?>().apply {
        for (i in 0 until ta.length()) {
            add(ta.getString(i))
        }
    }.filterNotNull().toTypedArray()
    ta.recycle()
    return array
}
