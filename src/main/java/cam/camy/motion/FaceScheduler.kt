/*
 * Schedules a daily face-detection window with two exact alarms delivered back to this receiver:
 * START launches the detector and STOP ends it. The window is saved in default SharedPreferences
 * under the FD keys, and each received alarm calls schedule again to arm the next pair, since
 * exact alarms fire once. schedule also starts or stops the detector right away depending on
 * whether the current time is inside the window, unless motion detection has priority. disable
 * cancels both alarms and marks the schedule unset.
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
import kotlin.math.absoluteValue

class FaceScheduler : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null)
            return

        when (intent.action) {
            "cam.camy.FaceScheduler.START" -> {
                FaceDetectorService.start(context)
                // Set before schedule runs below, so its in-window check sees the detector as
                // active and does not start it a second time.
                FaceDetectorService.isActive = true
            }
            "cam.camy.FaceScheduler.STOP" -> {
                FaceDetectorService.stop(context)
            }
        }
        // Runs after START and STOP alike to re-arm both alarms from the saved times.
        schedule(context)
    }

    companion object {
        fun schedule(ctx: Context): Boolean {
            val prefs =
                PreferenceManager.getDefaultSharedPreferences(ctx)
            // -1 means no schedule, which disable writes; only the start hour is checked, and the
            // other fields are used as read.
            val startHour = prefs.getInt("startHourFD", -1)
            if (startHour == -1)
                return false
            val startMinute = prefs.getInt("startMinuteFD", -1)
            val stopHour = prefs.getInt("stopHourFD", -1)
            val stopMinute = prefs.getInt("stopMinuteFD", -1)
            return schedule(
                ctx,
                TimeOfDay(startHour, startMinute),
                TimeOfDay(stopHour, stopMinute),
                false
            )
        }

        fun disable(ctx: Context) {
            FaceDetectorService.stop(ctx)
            val alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val startIntent = Intent(ctx, FaceScheduler::class.java).apply {
                action = "cam.camy.FaceScheduler.START"
            }
            // Request codes 1 and -1 and the actions must match those used in schedule, or cancel
            // would not find the armed alarms.
            val startPI =
                PendingIntent
                    .getBroadcast(
                        ctx,
                        1,
                        startIntent,
                        PendingIntentCompat.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                    )
            val stopIntent = Intent(ctx, FaceScheduler::class.java).apply {
                action = "cam.camy.FaceScheduler.STOP"
            }
            val stopPI =
                PendingIntent
                    .getBroadcast(
                        ctx,
                        -1,
                        stopIntent,
                        PendingIntentCompat.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                    )
            alarmMgr.cancel(startPI)
            alarmMgr.cancel(stopPI)
            // Only the start hour is cleared, which is enough for schedule(ctx) to return false
            // without arming anything.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putInt("startHourFD", -1)
                .apply()
        }

        /**
         * Returns true only when it has just started the detector; with save false the given times
         * are used without being written, as schedule(ctx) does after reading them back.
         */
        fun schedule(ctx: Context, start: TimeOfDay, stop: TimeOfDay, save: Boolean): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            if (save) {
                prefs.edit()
                    .putInt("startHourFD", start.hour)
                    .putInt("startMinuteFD", start.minute)
                    .putInt("stopHourFD", stop.hour)
                    .putInt("stopMinuteFD", stop.minute)
                    .apply()
            }

            val alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val now = System.currentTimeMillis()

            val startAlarmTime = Calendar.getInstance().apply {
                timeInMillis = now
            }
            // Seconds and milliseconds stay those of now. A start within one minute of now on
            // either side, or already past, moves to the next day: at 10:00:20 a 10:00 start
            // becomes 10:00:20 today, a difference of 0, so it is set for tomorrow; a 09:15 start
            // also goes to tomorrow.
            startAlarmTime[Calendar.HOUR_OF_DAY] = start.hour
            startAlarmTime[Calendar.MINUTE] = start.minute
            if ((startAlarmTime.timeInMillis - now).absoluteValue < 60000L || startAlarmTime.timeInMillis < now) {
                startAlarmTime.timeInMillis += 86400000L
            }

            val stopAlarmTime = Calendar.getInstance().apply {
                timeInMillis = now
            }
            stopAlarmTime[Calendar.HOUR_OF_DAY] = stop.hour
            stopAlarmTime[Calendar.MINUTE] = stop.minute
            // The stop time moves a day ahead when already past or now, so a stop alarm firing in
            // its own minute is not armed again for that minute.
            if (stopAlarmTime.timeInMillis <= now) {
                stopAlarmTime.timeInMillis += 86400000L
            }

            val startIntent = Intent(ctx, FaceScheduler::class.java)
            startIntent.action = "cam.camy.FaceScheduler.START"
            val startPI =
                PendingIntent
                    .getBroadcast(
                        ctx,
                        1,
                        startIntent,
                        PendingIntentCompat.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
            val stopIntent = Intent(ctx, FaceScheduler::class.java).apply {
                action = "cam.camy.FaceScheduler.STOP"
            }
            val stopPI =
                PendingIntent
                    .getBroadcast(
                        ctx,
                        -1,
                        stopIntent,
                        PendingIntentCompat.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
            // The start alarm may fire even during Doze idle; the stop alarm uses setExact, which
            // the system can defer while idle.
            alarmMgr.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                startAlarmTime.timeInMillis,
                startPI
            )
            alarmMgr.setExact(
                AlarmManager.RTC_WAKEUP,
                stopAlarmTime.timeInMillis,
                stopPI
            )
            val currentTime = toTimeOfDay(
                Calendar.getInstance().apply {
                    timeInMillis = now
                }
            )
            // Inside the window the detector starts only if it is not active and neither viewer
            // connection manager has an active connection; outside it, or when motion detection
            // has priority, it is stopped even if running.
            if (!isMDImportant(ctx) && currentTime in start..stop) {
                if (!FaceDetectorService.isActive
                    && !ViewersConnectionsManager1.hasActiveConnections
                    && !ViewersConnectionsManager2.hasActiveConnections
                ) {
                    FaceDetectorService.start(ctx)
                    return true
                }
            } else {
                FaceDetectorService.stop(ctx)
            }
            return false
        }

        /**
         * Returns true only when the priority preference is MD and motion detection is active or
         * its scheduler is in progress. When priority is FD and the motion service is inactive, it
         * also calls MotionScheduler.schedule as a side effect.
         */
        fun isMDImportant(ctx: Context): Boolean {
            val priority = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("priority", "Null")
            if (priority == "FD" && !MotionDetectorService.isActive)
                MotionScheduler.schedule(App.app)
            return priority?.isNotEmpty() == true && priority == "MD"
                        && (MotionDetectorService.isActive || MotionScheduler.isInProgress())
        }

    }
}
