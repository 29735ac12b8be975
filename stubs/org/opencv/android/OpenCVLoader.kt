// Replacement for OpenCV's Android loader on top of the desktop OpenCV jar (org.openpnp:opencv), whose natives load here.
package org.opencv.android

import android.content.Context

object OpenCVLoader {
    private var loaded = false

    /** Loads the OpenCV natives bundled with the desktop jar; false if they can't load here. */
    @JvmStatic
    fun initDebug(): Boolean = synchronized(this) {
        if (!loaded) loaded = try {
            nu.pattern.OpenCV.loadLocally()
            true
        } catch (e: Throwable) {
            false
        }
        loaded
    }

    /** No OpenCV Manager app here: loads the bundled natives and reports to the callback. */
    @JvmStatic
    fun initAsync(version: String, ctx: Context, callback: LoaderCallbackInterface): Boolean {
        callback.onManagerConnected(if (initDebug()) LoaderCallbackInterface.SUCCESS else LoaderCallbackInterface.INIT_FAILED)
        return loaded
    }
}
