/*
 * Each helper wraps an action in a DefaultLifecycleObserver for one event, adds it to the
 * lifecycle, and returns it so the caller can remove it later. Nothing here removes the observer
 * after it fires, so the action runs again on every later occurrence of that event.
 */
package com.telriro.premiumhelper.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal fun Lifecycle.doOnPause(action: (LifecycleOwner) -> Unit): DefaultLifecycleObserver {
    return object : DefaultLifecycleObserver {
        override fun onPause(owner: LifecycleOwner) {
            action(owner)
        }
    }.apply {
        addObserver(this)
    }
}

internal fun Lifecycle.doOnStop(action: (LifecycleOwner) -> Unit): DefaultLifecycleObserver {
    return object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            action(owner)
        }
    }.apply {
        addObserver(this)
    }
}

internal fun Lifecycle.doOnDestroy(action: (LifecycleOwner) -> Unit): DefaultLifecycleObserver {
    return object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            action(owner)
        }
    }.apply {
        addObserver(this)
    }
}
