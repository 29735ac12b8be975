/*
 * Goes into the foreground on each start, and keeps the static active flag true from onCreate
 * until onDestroy so other code can ask isActive() whether an instance exists.
 */
package cam.camy

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** A short-lived foreground service; CameraModeActivity stops it once camera mode is open. */
class TemporarySerice : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        active = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground(NOTIF_ID, getString(R.string.keep_alive_notification))
        // Not sticky: once it is stopped or killed, the system does not restart it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        active = false
        super.onDestroy()
    }

    companion object {
        private const val NOTIF_ID = 12231791 + 4
        private var active = false

        fun isActive() = active

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TemporarySerice::class.java))
        }
    }
}
