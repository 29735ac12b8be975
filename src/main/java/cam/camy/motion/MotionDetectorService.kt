/*
 * Runs motion detection with a clip recorder. Each frame's NV21 bytes go into a Mat whose luma
 * rows feed the detector. After a warm-up, a detection opens a VideoWriter in the cache directory,
 * which then takes every frame up to a fixed count, whether or not motion continues. Closing a
 * clip starts its upload and a cooldown before the next clip. The companion's start picks this
 * service or the USB one, and stop ends both and clears the shared active flag.
 */
package cam.camy.motion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.core.app.NotificationCompat
import cam.camy.AfterSplashActivity
import cam.camy.CameraApi
import cam.camy.PendingIntentCompat
import cam.camy.R
import cam.camy.nv21Array
import cam.camy.usb.UsbCameraEnumerator
import cam.camy.usb.UsbMotionDetectorService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.videoio.VideoWriter

/**
 * Foreground service for motion detection with the built-in camera: CameraApi's frames go to
 * BackgroundSubtractorDetector; on motion a clip of the next frames is recorded (MJPEG AVI) and
 * uploaded to Storage under /<uid>/<yyyyMMdd>/ with the frame that showed the largest area, as
 * UsbMotionDetectorService does for a USB camera.
 */
class MotionDetectorService : Service(), ImageAnalysis.Analyzer {

    /**
     * Built lazily because it needs the service context. Its Disarm action sends STOP back to this
     * service.
     */
    val notif: Notification by lazy {
        NotificationCompat.Builder(this, "foreground")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Camy")
            .setContentText(getString(R.string.motion_detector_armed))
            .setAutoCancel(false)
            .setOngoing(true)
            .setColorized(true)
            .setColor(0xfff34336.toInt())
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, AfterSplashActivity::class.java), PendingIntentCompat.FLAG_IMMUTABLE))
            .addAction(0, "Disarm", PendingIntent.getService(this, 0, Intent(this, MotionDetectorService::class.java).setAction(STOP), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntentCompat.FLAG_IMMUTABLE))
            .build()
    }

    /**
     * Uses the same detector settings as MotionDebugger: no shadow detection, and luma input.
     */
    private val detector by lazy { BackgroundSubtractorDetector(false).apply { usesYuvInput = true } }
    /**
     * Frames seen since creation, counted only for the warm-up.
     */
    private var frames = 0
    private var writer: VideoWriter? = null
    private var clipFrames = 0
    private var clipName = ""
    /**
     * The annotated frame with the largest motion area in the current clip, together with that
     * area. It is reset when a clip starts and consumed by upload.
     */
    private var bestFrame: Pair<Mat, Double>? = null
    /**
     * When the last clip ended, in milliseconds, used for the cooldown. At 0 no clip has ended
     * yet, so the first detection after warm-up records.
     */
    private var lastClipEnd = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel is created before going foreground because the notification uses it. Registering
     * as an analyzer starts the camera.
     */
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel("foreground", "Activity notification", NotificationManager.IMPORTANCE_LOW)
        channel.enableLights(false)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        startAsForeground()
        isActive = true
        OpenCVLoader.initDebug()
        CameraApi.setAnalyzer(this, this)
    }

    private fun startAsForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        else
            startForeground(NOTIF_ID, notif)
    }

    /**
     * startForeground runs again on every start command; a STOP intent then ends both services.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startAsForeground()
        if (intent?.action == STOP) {
            stop(this)
            return START_NOT_STICKY
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * A failure drops only that frame. The finally block always closes the image, releasing this
     * analyzer's share of CameraApi's frame.
     */
    override fun analyze(image: ImageProxy) {
        try {
            process(image)
        } catch (e: Exception) {
            Log.e(TAG, "frame dropped", e)
        } finally {
            image.close()
        }
    }

    /** Runs on CameraApi's analysis thread. */
    private fun process(image: ImageProxy) {
        val w = image.width
        val h = image.height
        // NV21 layout is h rows of Y followed by h/2 rows of interleaved VU, all w wide; for
        // example, 1920x1080 gives a Mat of 1620 rows by 1920 columns. The submat takes the Y rows
        // only.
        val yuv = Mat(h * 3 / 2, w, CvType.CV_8UC1)
        yuv.put(0, 0, image.nv21Array())
        // Detection runs during warm-up too, so the background model trains on these frames.
        val output = detector.detect(yuv.submat(0, h, 0, w))
        // The background model learns the scene first.
        if (++frames <= WARMUP_FRAMES) return yuv.release()
        val detected = detector.isDetected()
        val now = System.currentTimeMillis()
        if (writer == null) {
            // With no clip open, a new one starts only when motion is detected and at least
            // COOLDOWN_MS (10 s) have passed since the last clip ended. The start time names the
            // file.
            if (!detected || now - lastClipEnd < COOLDOWN_MS) return yuv.release()
            clipName = now.toString()
            writer = VideoWriter(File(cacheDir, "$clipName.avi").path, VideoWriter.fourcc('M', 'J', 'P', 'G'), FPS, Size(w.toDouble(), h.toDouble()), true)
            clipFrames = 0
            bestFrame = null
            Log.i(TAG, "Start recording")
        }
        // Among this clip's detected frames, the one with the largest lastArea is kept. The strict
        // less-than keeps the earlier frame on a tie.
        if (detected && (bestFrame?.second ?: -1.0) < detector.lastArea) bestFrame = Pair(output, detector.lastArea)
        val bgr = Mat()
        Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_NV21)
        writer!!.write(bgr)
        bgr.release()
        yuv.release()
        // CLIP_FRAMES is 60, which at the declared 15 fps plays back as a 4 s clip whatever rate
        // the camera really delivered.
        if (++clipFrames >= CLIP_FRAMES) {
            writer!!.release()
            writer = null
            lastClipEnd = now
            // upload only starts the Storage puts, so this thread moves on to the next frame
            // straight away.
            upload(clipName, File(cacheDir, "$clipName.avi"))
        }
    }

    private fun upload(name: String, video: File) {
        // When no user is signed in, nothing is uploaded and the clip file stays in the cache.
        val user = FirebaseAuth.getInstance().uid ?: return
        // One folder per user and per upload day, named from the device's current date.
        val folder = FirebaseStorage.getInstance().reference.child("/$user/${SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())}")
        bestFrame?.let { (frame, area) ->
            val bitmap = Bitmap.createBitmap(frame.cols(), frame.rows(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(frame, bitmap)
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytes)
            // The preview is stored beside the clip as <name>.jpg with the rounded area. It exists
            // only if a detected frame was recorded during the clip.
            folder.child("$name.jpg").putBytes(bytes.toByteArray(), StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .setCustomMetadata("area", area.roundToInt().toString())
                .setCustomMetadata("disabled", "true")
                .build())
            bestFrame = null
        }
        val selfName = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).getString("flutter.self_name", "")
        // The clip is stored under the bare timestamp with no extension and carries the camera's
        // saved name. The local file is deleted once the upload completes, whether or not it
        // succeeded.
        folder.child(name).putFile(Uri.fromFile(video), StorageMetadata.Builder()
            .setContentType("video/x-msvideo")
            .setCustomMetadata("name", selfName)
            .build())
            .addOnCompleteListener { video.delete() }
    }

    /**
     * Removing the analyzer unbinds the camera if no other analyzer is left. An unfinished clip is
     * closed but not uploaded.
     */
    override fun onDestroy() {
        super.onDestroy()
        isActive = false
        CameraApi.clearAnalyzer(this)
        writer?.release()
    }

    companion object {
        private const val TAG = "MotionDetectorService"
        const val STOP = "cam.camy.MotionDetectorService.STOP"
        private const val NOTIF_ID = 12231807
        private const val WARMUP_FRAMES = 20
        private const val CLIP_FRAMES = 60
        private const val FPS = 15.0
        private const val COOLDOWN_MS = 10000L

        /** Running, or its USB twin is (UsbMotionDetectorService sets it). */
        @get:JvmName("active") @set:JvmName("active")
        var isActive = false
        fun isActive() = isActive
        fun setActive(active: Boolean) {
            isActive = active
        }

        /** With a USB camera enabled and attached, detection runs on UsbMotionDetectorService instead. */
        fun start(ctx: Context) {
            // A USB camera needs both the USB setting enabled and an attached instance; otherwise
            // the built-in camera is used.
            val usb = UsbCameraEnumerator.isUsbEnabled() && UsbCameraEnumerator.getInstance() != null
            ctx.startForegroundService(Intent(ctx, if (usb) UsbMotionDetectorService::class.java else MotionDetectorService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, MotionDetectorService::class.java))
            UsbMotionDetectorService.stop(ctx)
            // Cleared here at once, whichever of the two services was running.
            isActive = false
        }
    }
}
