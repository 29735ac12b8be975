/*
 * Adds the entry only for a non-empty value, keeping any existing one.
 */
package com.telriro.premiumhelper.util

import java.util.HashMap

internal fun <K> HashMap<K, String>.putIfNotEmpty(key: K, value: String) {
    if (value.isNotEmpty()) {
        put(key, value)
    }
}
