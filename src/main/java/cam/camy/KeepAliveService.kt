package cam.camy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

/**
 * Foreground service that keeps the process up for pushes and schedules. It stays while a push has
 * made it active or keep-alive is forced (motion_detector `set_force_keep_alive`); the forced flag
 * is saved, and init brings the service back with it.
 */
class KeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground(NOTIF_ID, getString(R.string.keep_alive_notification))
        if (!isActive && !forceKeepAlive) stopSelf()
        return START_STICKY
    }

    companion object {
        private const val NOTIF_ID = 12231791 + 3
        private const val PREF_FORCE = "keep_alive_forced"
        private var isActive = false
        private var forceKeepAlive = false

        fun init(ctx: Context) {
            forceKeepAlive = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_FORCE, false)
            if (forceKeepAlive) {
                try {
                    ctx.startForegroundService(Intent(ctx, KeepAliveService::class.java))
                } catch (e: Exception) {
                    // From API 31 a background start can be refused; the next push or start tries again.
                    Log.w("KeepAliveService", "not started: $e")
                }
            }
        }

        fun setActive(active: Boolean) {
            isActive = active
        }

        fun setForceKeepAlive(force: Boolean) {
            forceKeepAlive = force
            PreferenceManager.getDefaultSharedPreferences(App.app).edit { putBoolean(PREF_FORCE, force) }
        }
    }
}

/** Puts a service in the foreground with a plain ongoing notification; type as startForeground takes it. */
internal fun Service.startInForeground(id: Int, text: String, type: Int = 0) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("foreground", "Activity notification", NotificationManager.IMPORTANCE_LOW)
        )
    }
    val builder = NotificationCompat.Builder(this, "foreground")
        .setSmallIcon(android.R.drawable.ic_menu_camera)
        .setContentTitle("Camy")
        .setContentText(text)
        .setOngoing(true)
    packageManager.getLaunchIntentForPackage(packageName)?.let {
        builder.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntentCompat.FLAG_IMMUTABLE))
    }
    if (type != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(id, builder.build(), type)
    else startForeground(id, builder.build())
}
