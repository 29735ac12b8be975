/*
 * Keeps motion detection tied to a daily window stored in default shared preferences. The
 * four-argument schedule can save the times, arms two exact wake-up alarms whose PendingIntents
 * return to this receiver with the START or STOP action, and then starts or stops
 * MotionDetectorService according to the current time. onReceive acts on the alarm's action and
 * then calls the one-argument schedule, which reads the stored times back, so each delivery
 * re-arms the next pair. disable cancels both alarms and sets startHour to -1, which saved treats
 * as meaning no schedule.
 */
package cam.camy.motion

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import cam.camy.App
import cam.camy.PendingIntentCompat
import cam.camy.utils.TimeOfDay
import cam.camy.utils.toTimeOfDay
import cam.camy.viewersconnections.ViewersConnectionsManager1
import cam.camy.viewersconnections.ViewersConnectionsManager2
import java.util.Calendar

/**
 * The motion twin of FaceScheduler: receives the daily start and stop alarms of motion detection
 * (prefs startHour/startMinute/stopHour/stopMinute, from the sh/sm/fh/fm settings) and re-arms
 * both after each one.
 */
class MotionScheduler : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action returns before rescheduling, while any other action falls
        // through to schedule alone.
        when (intent?.action ?: return) {
            START -> MotionDetectorService.start(context)
            STOP -> MotionDetectorService.stop(context)
        }
        // Alarms set with setExactAndAllowWhileIdle fire only once, so both are armed again from
        // the saved times after every delivery.
        schedule(context)
    }

    companion object {
        private const val START = "cam.camy.MotionScheduler.START"
        private const val STOP = "cam.camy.MotionScheduler.STOP"

        /**
         * Only startHour is tested: -1, whether the default or set by disable, means no window.
         * The other three keys are read as stored, or as -1 if missing.
         */
        private fun saved(ctx: Context): Pair<TimeOfDay, TimeOfDay>? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            if (prefs.getInt("startHour", -1) == -1) return null
            return TimeOfDay(prefs.getInt("startHour", -1), prefs.getInt("startMinute", -1)) to
                TimeOfDay(prefs.getInt("stopHour", -1), prefs.getInt("stopMinute", -1))
        }

        /** From the saved times; false when none are saved. */
        fun schedule(ctx: Context): Boolean {
            val (start, stop) = saved(ctx) ?: return false
            return schedule(ctx, start, stop, false)
        }

        /** Whether now is inside the saved motion window. */
        fun isInProgress(): Boolean {
            val (start, stop) = saved(App.app) ?: return false
            return toTimeOfDay(Calendar.getInstance()) in start..stop
        }

        /**
         * Request codes 2 and -2 keep the START and STOP PendingIntents apart. The same code and
         * action give back a matching PendingIntent, which is how the cancel calls in disable find
         * the alarms that schedule set.
         */
        private fun pendingIntent(ctx: Context, action: String, flag: Int) = PendingIntent.getBroadcast(
            ctx, if (action == START) 2 else -2,
            Intent(ctx, MotionScheduler::class.java).setAction(action),
            PendingIntentCompat.FLAG_IMMUTABLE or flag
        )

        fun disable(ctx: Context) {
            MotionDetectorService.stop(ctx)
            val alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmMgr.cancel(pendingIntent(ctx, START, PendingIntent.FLAG_CANCEL_CURRENT))
            alarmMgr.cancel(pendingIntent(ctx, STOP, PendingIntent.FLAG_CANCEL_CURRENT))
            // Only startHour is reset, so saved then reports no window and the other three keys
            // keep their old values.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("startHour", -1).apply()
        }

        /**
         * Arms the next start and stop alarms (a time already past, or within the minute, goes to
         * tomorrow). Inside the window, unless face detection has priority and runs or a viewer is
         * connected, starts the service and returns true; outside it, stops the service.
         */
        fun schedule(ctx: Context, start: TimeOfDay, stop: TimeOfDay, save: Boolean): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            if (save) {
                prefs.edit()
                    .putInt("startHour", start.hour)
                    .putInt("startMinute", start.minute)
                    .putInt("stopHour", stop.hour)
                    .putInt("stopMinute", stop.minute)
                    .apply()
            }
            val now = System.currentTimeMillis()
            fun next(time: TimeOfDay) = Calendar.getInstance().apply {
                timeInMillis = now
                set(Calendar.HOUR_OF_DAY, time.hour)
                set(Calendar.MINUTE, time.minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // Example: at 10:30:20, a time of 10:31 gives 10:31:00 today, which is below now +
                // 60 s, so the alarm moves to 10:31 tomorrow; a time of 10:32 stays today.
                if (timeInMillis < now + 60000L) add(Calendar.DAY_OF_MONTH, 1)
            }.timeInMillis
            val alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so setting it again replaces
            // the earlier alarm rather than adding another.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next(start), pendingIntent(ctx, START, PendingIntent.FLAG_UPDATE_CURRENT))
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next(stop), pendingIntent(ctx, STOP, PendingIntent.FLAG_UPDATE_CURRENT))

            // Face detection takes precedence only when the priority pref is exactly "FD" and its
            // service is running; motion detection is then stopped even inside the window.
            val fdImportant = prefs.getString("priority", "Null") == "FD" && FaceDetectorService.isActive
            // The same now is used here and for the alarm times, so the window test and the alarms
            // agree on one instant.
            if (!fdImportant && toTimeOfDay(Calendar.getInstance().apply { timeInMillis = now }) in start..stop) {
                // Returns true only when this call started the service. A service already running,
                // or an active connection on either viewers manager, leaves things as they are and
                // returns false.
                if (!MotionDetectorService.isActive
                    && !ViewersConnectionsManager1.hasActiveConnections
                    && !ViewersConnectionsManager2.hasActiveConnections
                ) {
                    MotionDetectorService.start(ctx)
                    return true
                }
            } else {
                MotionDetectorService.stop(ctx)
            }
            return false
        }
    }
}
