/*
 * Runs microphone noise detection as a foreground service. A worker thread reads 100 ms chunks,
 * turns each into an RMS level in dB and scales it with the companion's bounds. It then posts the
 * level and a noise flag to the Dart sink on the main thread. The companion state is shared by the
 * plugin, the service and the thread. start and pause set the pause flag at once and then send
 * RESUME or PAUSE intents, which start or stop the thread. The notification's Disarm action sends
 * STOP, which ends the service.
 */
package cam.camy.noise

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import cam.camy.PendingIntentCompat
import cam.camy.R
import io.flutter.plugin.common.EventChannel
import kotlin.math.log10
import kotlin.math.sqrt

class NoiseDetectorService : Service() {
  companion object {
    private var isActive = false
    /**
     * This flag guards against a second recording thread when RESUME arrives repeatedly, and it is
     * cleared only by stopRecording.
     */
    @Volatile
    private var isRecording = false

    // Levels are in dB of 16-bit samples (0 to about 90); the bounds map them to 0..1, and a level
    // at or above the threshold is noise.
    @Volatile
    private var lowerBound = 0
    @Volatile
    private var upperBound = 90
    @Volatile
    private var threshold = 0.5
    @Volatile
    private var isPaused = false

    /** The Dart listener of "noise_detector/stream", while one is attached. */
    @Volatile
    var eventSink: EventChannel.EventSink? = null

    /**
     * Bounds are not validated. If the upper bound is not above the lower one, scaled becomes a
     * step at the lower bound.
     */
    fun setLowerBound(i: Int) {
      lowerBound = i
    }

    fun setUpperBound(i: Int) {
      upperBound = i
    }

    /**
     * The threshold is compared with the scaled 0..1 level, not with dB. With bounds 0 and 90, 45
     * dB scales to 0.5 and counts as noise at the default threshold.
     */
    fun setThreshold(d: Double) {
      threshold = d
    }

    /** A level mapped between the bounds to 0..1. */
    fun scaled(db: Double): Double =
      if (upperBound > lowerBound) ((db - lowerBound) / (upperBound - lowerBound)).coerceIn(0.0, 1.0)
      else if (db >= lowerBound) 1.0 else 0.0

    fun isActive() = isActive

    fun setPaused(b: Boolean) {
      isPaused = b
    }

    /**
     * Unpausing happens before the intent is delivered, so a thread that is already running
     * resumes posting at once.
     */
    fun start(ctx: Context) {
      setPaused(false)
      val i = Intent(ctx, NoiseDetectorService::class.java)
      i.action = "cam.camy.NoiseDetectorService.RESUME"
      if (SDK_INT >= VERSION_CODES.O) ctx.startForegroundService(i) else
        ctx.startService(i)
    }
    /**
     * Pause is also sent through a start call, so a service that is not running is created and
     * brought to the foreground just to handle it.
     */
    fun pause(ctx: Context) {
      setPaused(true)
      val i = Intent(ctx, NoiseDetectorService::class.java)
      i.action = "cam.camy.NoiseDetectorService.PAUSE"
      if (SDK_INT >= VERSION_CODES.O) ctx.startForegroundService(i) else
        ctx.startService(i)
    }
  }
  /**
   * Reads 44100 Hz mono 16-bit audio. A chunk of 4410 samples is 100 ms, and the buffer is at
   * least the platform minimum or 8820 bytes.
   */
  private class AudioRecordThread : Thread() {
    private val loopie by lazy { Loopie(BooleanArray(50)) }
    override fun run() {
      val rate = 44100
      val chunk = ShortArray(rate / 10)
      val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      // If construction fails or the recorder is not initialized, the thread simply ends.
      val recorder = try {
        AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT, maxOf(min, chunk.size * 2))
      } catch (e: Exception) {
        Log.e("NoiseDetector", "no microphone", e)
        return
      }
      if (recorder.state != AudioRecord.STATE_INITIALIZED) {
        recorder.release()
        return
      }
      val main = Handler(Looper.getMainLooper())
      recorder.startRecording()
      try {
        // The loop ends on interrupt or on a negative read error. Since read blocks, an interrupt
        // is seen only after the current read returns.
        while (!isInterrupted) {
          val n = recorder.read(chunk, 0, chunk.size)
          if (n < 0) break
          // The sink is read once per chunk so the posted lambda keeps a non-null reference. Empty
          // reads, pause or no listener drop the chunk but keep the recorder running.
          val sink = eventSink
          if (n == 0 || isPaused || sink == null) continue
          var sum = 0.0
          for (i in 0 until n) sum += chunk[i].toDouble() * chunk[i]
          // The RMS is floored at 1 so silence gives 0 dB, and full scale gives about 90 dB. An
          // RMS of 1000 gives 60 dB, which scales to about 0.67 with the default bounds.
          val level = scaled(20 * log10(maxOf(sqrt(sum / n), 1.0)))
          // The post goes to the main looper because Flutter event sinks must be called on the
          // platform thread.
          main.post { sink.success(mapOf("level" to level, "noise" to (level >= threshold))) }
        }
      } finally {
        recorder.stop()
        recorder.release()
      }
    }
  }
  /**
   * Built lazily on first use in onCreate, after the "foreground" channel has been created. Its
   * Disarm action delivers the STOP intent.
   */
  private val notif by lazy {
    val builder = NotificationCompat.Builder(this, "foreground")
    builder.setSmallIcon(R.drawable.ic_notif)
    builder.setContentTitle("Camy")
    builder.setContentText("Noise detection is active")
    builder.setAutoCancel(false)
    builder.setColorized(true)
    builder.color = 0xFFF34336.toInt()
    builder.addAction(0, "Disarm", PendingIntent.getService(this, 0,
      Intent(this, NoiseDetectorService::class.java).setAction("cam.camy.NoiseDetectorService.STOP"),
      FLAG_CANCEL_CURRENT or PendingIntentCompat.FLAG_IMMUTABLE))
    builder.build()
  }

  private var audioThread: AudioRecordThread? = null
  override fun onCreate() {
    super.onCreate()
    if (SDK_INT >= VERSION_CODES.O) {
      val channel = NotificationChannel("foreground", "Activity notification", NotificationManager.IMPORTANCE_LOW)
      channel.enableLights(false)
      channel.enableVibration(true)
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
    // Entering the foreground in onCreate satisfies the foreground-start requirement for the first
    // start call.
    startForeground(12231792, notif)
    isActive = true
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Log.wtf("WTF", intent?.action)
    // A null intent or an unknown action is ignored.
    when (intent?.action) {
      "cam.camy.NoiseDetectorService.RESUME" -> {
        startRecorder()
      }
      "cam.camy.NoiseDetectorService.PAUSE" -> {
        stopRecording()
      }
      "cam.camy.NoiseDetectorService.STOP" -> {
        // stopSelf leads to onDestroy, which stops recording and clears isActive. The pause flag
        // is left unchanged.
        stopSelf()
      }
    }
    return super.onStartCommand(intent, flags, startId)
  }

  override fun onBind(intent: Intent?): Nothing? {
    return null
  }

  private fun startRecorder() {
    if (isRecording)
      return
    isRecording = true

    // Any previous thread is interrupted before being replaced.
    audioThread?.interrupt()
    audioThread = AudioRecordThread()
    audioThread!!.start()
  }
  private fun stopRecording() {
    isRecording = false
    // Interrupt does not wait for the thread. The thread stops and releases its recorder in its
    // own finally.
    audioThread?.interrupt()
    audioThread = null
  }

  override fun onDestroy() {
    stopRecording()
    isActive = false
    super.onDestroy()
  }
}
