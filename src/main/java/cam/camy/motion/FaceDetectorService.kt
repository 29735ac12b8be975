/*
 * Runs face detection as a foreground service with a persistent notification whose Disarm action
 * sends the STOP action back to the service. The companion starts it either directly with a RESUME
 * intent or through TemporaryActivity, and onStartCommand dispatches STOP, PAUSE, RESTART and
 * RESUME to FaceRecognizerController. The companion's isActive and instance fields are shared
 * state read by other code such as FaceScheduler. While the service exists it is the process-wide
 * default uncaught exception handler: a crash schedules a RESUME intent one second later, then
 * passes the exception on to the handler it replaced.
 */
package cam.camy.motion

import android.Manifest
import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import cam.camy.AfterSplashActivity
import cam.camy.CameraModeActivity
import cam.camy.PendingIntentCompat
import cam.camy.PushProcessor
import cam.camy.R
import cam.camy.TemporaryActivity
import cam.camy.fd.FaceRecognizerController
import cam.camy.fly
import cam.camy.isPermitted

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class FaceDetectorService : Service(), Thread.UncaughtExceptionHandler {

    /**
     * Built on first use and reused by every startAsForeground call; it is marked ongoing and not
     * auto-cancelled, and tapping it opens AfterSplashActivity.
     */
    val notif: Notification by lazy {
        val builder = NotificationCompat.Builder(this, NOTIF_CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Camy")
            .setContentText(getString(R.string.face_detector_armed))
            .setAutoCancel(false)
            .setOngoing(true)
            .setColorized(true)
            .setColor(0xFFF34336.toInt())
        val activityIntent = Intent(this, AfterSplashActivity::class.java)
        builder.setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                activityIntent,
                PendingIntentCompat.FLAG_IMMUTABLE
            )
        )
        // Carries the same STOP action that onStartCommand handles; FLAG_CANCEL_CURRENT drops any
        // earlier PendingIntent for this intent so the button always holds a fresh one.
        val stopIntent = Intent(this, FaceDetectorService::class.java).setAction("cam.camy.FaceDetectorService.STOP")
        builder.addAction(
            0,
            "Disarm",
            PendingIntent.getService(
                this,
                0,
                stopIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntentCompat.FLAG_IMMUTABLE
            )
        ).build()
    }

    /**
     * The default handler that was installed before onCreate replaced it; uncaughtException
     * forwards to it and onDestroy puts it back.
     */
    var exceptionHandler: Thread.UncaughtExceptionHandler? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Called from onCreate and again on every start command, since a service launched with
     * startForegroundService must call startForeground soon after or the system treats it as a
     * failure.
     */
    fun startAsForeground() {
        if (!isPermitted(Manifest.permission.CAMERA)) {
            FirebaseCrashlytics.getInstance()
                .log("Tried to start ViewerConnectionService without camera permission")
            stopSelf()
            return
        }
        try {
            // Android 14 and later require a foreground service type for camera use; older
            // versions get 0 here.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            else
                0
            startForeground(NOTIF_ID, notif, type)
        } catch (ex: Exception) {
            // The SDK check comes first because this exception class only exists from Android 12
            // on, where starting a foreground service from the background can be refused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ex is ForegroundServiceStartNotAllowedException) {
                FirebaseCrashlytics.getInstance()
                    .log("Failed to start FaceDetectorService: ${ex.message}")
                stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Weak, so the companion reference does not keep a destroyed service in memory.
        instance = WeakReference(this)
        val notifChannel = NotificationChannel(
            NOTIF_CHANNEL,
            "Activity notification",
            NotificationManager.IMPORTANCE_LOW
        )
        notifChannel.enableLights(false)
        notifChannel.enableVibration(true)
        val notifMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifMgr.createNotificationChannel(notifChannel)
        startAsForeground()
        isActive = true

        // Saved before installing this service as the handler, so the previous one can still be
        // called and restored later; reversing the order would save this service itself and make
        // uncaughtException call itself.
        exceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startAsForeground()
        when (intent?.action) {
            "cam.camy.FaceDetectorService.STOP" -> {
                FaceRecognizerController.stop()
                stop(this)
                // Not sticky, so the system does not recreate the service after this explicit
                // stop.
                return START_NOT_STICKY
            }

            "cam.camy.FaceDetectorService.PAUSE" -> {
                isActive = false
            }

            "cam.camy.FaceDetectorService.RESTART" -> {
                FaceRecognizerController.restart()
            }

            "cam.camy.FaceDetectorService.RESUME" -> {
                // Starts the recognizer after a one second delay on a Timer thread, then registers
                // this service with PushProcessor as a settings listener.
                Timer().schedule(
                    object : TimerTask() {
                        override fun run() {
                            FaceRecognizerController.start()
                            PushProcessor.registerSettingsListener(this@FaceDetectorService)
                        }
                    },
                    1000
                )
            }
        }
        // PAUSE, RESTART, RESUME and unknown actions all fall through to the default Service
        // result.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        isActive = false
        // Stops recognition whether the service ends through STOP, stop() or the system, then
        // restores the saved handler so this destroyed service no longer receives crashes.
        FaceRecognizerController.stop()
        exceptionHandler?.run {
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        e.fly(t.name)

        // schedule a restart of the detector service shortly after the crash
        val intent = Intent(applicationContext, FaceDetectorService::class.java)
        intent.action = "cam.camy.FaceDetectorService.RESUME"
        val pendingIntent =
            PendingIntent.getForegroundService(
                applicationContext,
                0,
                intent,
                PendingIntentCompat.FLAG_IMMUTABLE
            )
        val alarmMgr =
            applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake the device, so delivery can wait until it wakes; the
        // alarm is set before forwarding because the previous handler may end the process.
        alarmMgr.setExact(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000,
            pendingIntent
        )

        exceptionHandler?.uncaughtException(t, e)
    }

    companion object {
        var instance: WeakReference<FaceDetectorService>? = null
        /**
         * Set true in onCreate and by FaceScheduler on a START alarm, false on PAUSE and in
         * onDestroy; FaceScheduler reads it to avoid starting the detector twice.
         */
        var isActive: Boolean = false
        private const val NOTIF_CHANNEL: String = "foreground"
        private const val NOTIF_ID: Int = 12231791 + 1

        /**
         * Goes straight to the service only while CameraModeActivity reports itself visible;
         * otherwise it launches TemporaryActivity with the extra action=face, which needs
         * FLAG_ACTIVITY_NEW_TASK because ctx may not be an activity.
         */
        fun start(ctx: Context) {
            if (CameraModeActivity.isCameraModeActivityVisible)
                startService(ctx)
            else
                openTemporaryActivity(ctx)
        }

        fun startService(context: Context) {
            val svcIntent = Intent(context, FaceDetectorService::class.java)
            svcIntent.action = "cam.camy.FaceDetectorService.RESUME"
            context.startForegroundService(svcIntent)
        }

        fun openTemporaryActivity(context: Context) {
            val activityIntent = Intent(context, TemporaryActivity::class.java)
            activityIntent.putExtra("action", "face")
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(activityIntent)
        }

        /**
         * No action is set, so onStartCommand is not involved; the system destroys the service and
         * onDestroy does the cleanup.
         */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, FaceDetectorService::class.java))
        }

        @JvmStatic
        fun restart(context: Context) {
            val svcIntent = Intent(context, FaceDetectorService::class.java)
            svcIntent.action = "cam.camy.FaceDetectorService.RESTART"
            context.startForegroundService(svcIntent)
        }
    }
}
