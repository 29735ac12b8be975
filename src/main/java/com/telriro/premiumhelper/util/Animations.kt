/*
 * Animator helpers: a fade animator that writes values into a view's alpha, a cancel tied to a
 * lifecycle event, and a timing-only animator for delays. cancelWhenEvent registers its observer
 * through the lifecycle helpers and chooses a silent or normal cancel.
 */
package com.telriro.premiumhelper.util

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import androidx.lifecycle.Lifecycle

internal fun View.alphaAnimator(vararg values: Float): ValueAnimator {
    return ValueAnimator.ofFloat(*values).apply {
        addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Float
            this@alphaAnimator.alpha = value
        }
    }
}

internal fun Animator.cancelWithoutNotification() {
    // Listeners are removed first, so cancelling fires no cancel or end callbacks.
    removeAllListeners()
    if (isStarted) {
        cancel()
    }
}

internal fun Animator.cancelWhenEvent(lifecycle: Lifecycle, event: Lifecycle.Event, isSilent: Boolean) {
    fun cancelAnimation() {
        if (isSilent) {
            cancelWithoutNotification()
        } else {
            cancel()
        }
    }

    // Only pause, stop and destroy register an observer; any other event does nothing.
    when (event) {
        Lifecycle.Event.ON_PAUSE -> lifecycle.doOnPause { cancelAnimation() }
        Lifecycle.Event.ON_STOP -> lifecycle.doOnStop { cancelAnimation() }
        Lifecycle.Event.ON_DESTROY -> lifecycle.doOnDestroy { cancelAnimation() }
        else -> { /*no-op*/ }
    }
}

internal fun delayAnimator(duration: Long): ValueAnimator {
    // It has a single value and no update listener, so it only marks the duration.
    return ValueAnimator.ofFloat(1f).apply {
        setDuration(duration)
    }
}
