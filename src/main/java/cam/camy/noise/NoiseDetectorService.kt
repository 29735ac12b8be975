package cam.camy.noise

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.util.Log

import androidx.core.app.NotificationCompat

import cam.camy.R

class NoiseDetectorService : Service() {
  companion object {
    private var isActive = false
    @Volatile
    private var isRecording = false

    fun setLowerBound(i: Int) {
    }

    fun setUpperBound(i: Int) {
    }

    fun setThreshold(d: Double) {
    }

    fun isActive() = isActive

    fun setPaused(b: Boolean) {
    }

    fun start(ctx: Context) {
      setPaused(false)
      val i = Intent(ctx, NoiseDetectorService::class.java)
      i.action = "cam.camy.NoiseDetectorService.RESUME"
      if (SDK_INT >= VERSION_CODES.O) ctx.startForegroundService(i) else
        ctx.startService(i)
    }
    fun pause(ctx: Context) {
      setPaused(true)
      val i = Intent(ctx, NoiseDetectorService::class.java)
      i.action = "cam.camy.NoiseDetectorService.PAUSE"
      if (SDK_INT >= VERSION_CODES.O) ctx.startForegroundService(i) else
        ctx.startService(i)
    }
  }
  private class AudioRecordThread : Thread() {
    /**
     * Fifty flags, allocated only when the thread first uses them.
     */
    private val loopie by lazy { Loopie(BooleanArray(50)) }
    override fun run() {

    }
  }
  private val notif by lazy {
    val builder = NotificationCompat.Builder(this, "foreground")
    builder.setSmallIcon(R.drawable.ic_notif)
    builder.setContentTitle("Camy")
    builder.setContentText("Noise detection is active")
    builder.setAutoCancel(false)
    builder.setColorized(true)
    builder.color = 0xFFF34336.toInt()
    // Disarm sends the STOP action, and onStartCommand stops the service when it receives it.
    builder.addAction(0, "Disarm", PendingIntent.getService(this, 0,
      Intent("cam.camy.NoiseDetectorService.STOP"), FLAG_CANCEL_CURRENT))
    builder.build()
  }

  private var audioThread: AudioRecordThread? = null
  override fun onCreate() {
    super.onCreate()
    // On O and later the "foreground" channel must exist before startForeground posts the
    // notification. Creating it again with the same id is harmless.
    if (SDK_INT >= VERSION_CODES.O) {
      val channel = NotificationChannel("foreground", "Activity notification", NotificationManager.IMPORTANCE_LOW)
      channel.enableLights(false)
      channel.enableVibration(true)
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
    // Called on every creation, because on O and later a service started with
    // startForegroundService must enter the foreground promptly.
    startForeground(12231792, notif)
    isActive = true
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Log.wtf("WTF", intent?.action?.toString())
    when (intent?.action) {
      "cam.camy.NoiseDetectorService.RESUME" -> {
        startRecorder()
      }
      "cam.camy.NoiseDetectorService.PAUSE" -> {
        stopRecording()
      }
      "cam.camy.NoiseDetectorService.STOP" -> {
        stopSelf()
      }
    }
    return super.onStartCommand(intent, flags, startId)
  }

  override fun onBind(intent: Intent?): Nothing? {
    return null
  }

  private fun startRecorder() {
    // A repeated RESUME does nothing while recording, so only one recording thread runs.
    if (isRecording)
      return
    isRecording = true

    // Any earlier thread is interrupted before its reference is replaced.
    audioThread?.interrupt()
    audioThread = AudioRecordThread()
    audioThread!!.start()
  }
  private fun stopRecording() {
    isRecording = false
    audioThread?.interrupt()
    audioThread = null
  }

  override fun onDestroy() {
    // The recording thread is interrupted before the service reports itself inactive.
    stopRecording()
    isActive = false
    super.onDestroy()
  }
}
