/*
 * Keeps a weak reference to whichever activity was last created, started or resumed, so the
 * current foreground activity can be reached without keeping it alive.
 */
package cam.camy

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object ActivitiesListener : Application.ActivityLifecycleCallbacks {
    /**
     * Null before the first lifecycle event; its get() can return null once that activity is
     * garbage collected.
     */
    var topActivity: WeakReference<Activity>? = null
        private set

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        topActivity = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        topActivity = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        topActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }
}
