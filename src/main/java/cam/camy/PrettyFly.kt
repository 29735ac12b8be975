/*
 * Logging helpers that write only in debug builds; Throwable.fly logs nothing when message is
 * null.
 */
package cam.camy

import android.util.Log

fun Throwable.fly(message: String? = null) {
    if(BuildConfig.DEBUG) Log.e("FLYING", message ?: return, this)
}

fun fly(message: String) {
    if(BuildConfig.DEBUG) Log.d("FLYING", message)
}
