/*
 * Runs an action once, on the next resumed activity that is not an ad screen.
 */
package com.telriro.premiumhelper.util

import android.app.Activity
import android.app.Application

internal fun Application.doOnNextNonAdActivityResume(action: (Activity) -> Unit) {
    registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
        override fun onActivityResumed(activity: Activity) {
            if (!activity.isAdActivity()) {
                // Unregisters before acting, so later resumes never trigger it again.
                unregisterActivityLifecycleCallbacks(this)
                action(activity)
            }
        }
    })
}
