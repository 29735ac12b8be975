/*
 * Supplies PendingIntent mutability flags, using zero for FLAG_MUTABLE before Android 12.
 */
package cam.camy

import android.app.PendingIntent
import android.os.Build

object PendingIntentCompat {
    val FLAG_MUTABLE = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    val FLAG_IMMUTABLE = PendingIntent.FLAG_IMMUTABLE
}
