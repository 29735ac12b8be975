/*
 * Runs as a camera-type foreground service that watches USB camera frames for motion and records
 * and uploads a clip when motion is found. onCameraFrame copies each frame into one of two buffers
 * and wakes DetectorWorker, which flips the buffer index and calls detect on the buffer just
 * filled. detect keeps the largest-area frame and, once the cooldown in lastSavedFrameTime has
 * passed, starts a recording through UsbCameraEnumerator; the recording callback uploads the best
 * frame as a JPEG and the video to Firebase Storage under the signed-in user's id and the current
 * date. PAUSE, RESUME and STOP intents switch detection off, switch it back on after a delay, or
 * stop the service.
 */
package cam.camy.usb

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
import android.util.Log
import androidx.core.app.NotificationCompat
import cam.camy.AfterSplashActivity
import cam.camy.PendingIntentCompat
import cam.camy.R
import cam.camy.motion.BackgroundSubtractorDetector
import cam.camy.motion.MotionDetectorService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat

class UsbMotionDetectorService : Service() {

    /**
     * Built on first use in startAsForeground, after onCreate has created the foreground channel
     * it names. Tapping it opens AfterSplashActivity, and its Disarm action sends the STOP action
     * back to this service.
     */
    val notif: Notification by lazy {
        NotificationCompat.Builder(this, "foreground")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Camy")
            .setContentText(getString(R.string.motion_detector_armed) + " [USB]")
            .setAutoCancel(false)
            .setColorized(true)
            .setColor(0xfff34336.toInt())
            .setContentIntent(PendingIntent.getActivity(
                this, 0,
                Intent(this, AfterSplashActivity::class.java),
                PendingIntentCompat.FLAG_IMMUTABLE)
            )
            .addAction(0, "Disarm", PendingIntent.getService(this, 0, Intent(this, UsbMotionDetectorService::class.java).setAction("cam.camy.UsbMotionDetectorService.STOP"), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntentCompat.FLAG_IMMUTABLE))
            .build()
    }

    lateinit var usbCameraEnumerator: UsbCameraEnumerator

    /**
     * Set to take YUV input, matching the single-channel 848 by 480 buffers that onCameraFrame
     * fills.
     */
    val basicDetector: BackgroundSubtractorDetector by lazy {
        val det = BackgroundSubtractorDetector(false)
        det.usesYuvInput = true
        det
    }

    private val detectorThread: Thread = Thread(DetectorWorker(this))
    /**
     * Monitor that the worker waits on and onCameraFrame notifies; detect runs while the worker
     * holds it.
     */
    val threadLock = Object()

    // Two frame buffers: the camera writes into one while the detector reads the other
    private var frames = Array(2) { Mat(480, 848, CvType.CV_8UC1) }
    @Volatile private var frameIndex = 0
    @Volatile private var isFrameReady = false

    companion object {
        private var instance: WeakReference<UsbMotionDetectorService>? = null
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, UsbMotionDetectorService::class.java))
        }

        /**
         * Shared by all instances; it is false while paused, which makes onCameraFrame drop every
         * frame.
         */
        private var isActive = false
    }

    private var isRecording: Boolean = false
    private var recStartTime: Long = 0

    /**
     * Copy of a frame paired with its motion area; during a recording it is replaced only by a
     * frame with a larger area, and it is cleared after the JPEG is sent.
     */
    private var bestFrame: Pair<Mat, Double>? = null

    /**
     * Cooldown anchor: detect starts a recording only when the current time is more than 10000 ms
     * past this value, and the value may lie in the future.
     */
    private var lastSavedFrameTime: Long = 0

    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        instance = WeakReference(this)

        // создание канала для уведомлений (иначе Android будет недоволен)
        val channel = NotificationChannel("foreground", "Activity notification",
            NotificationManager.IMPORTANCE_LOW)
        channel.run {
            enableLights(false)
            enableVibration(true)
        }
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        startAsForeground()

        MotionDetectorService.setActive(true)
        isActive = true

        // getInstance must already hold an enumerator; otherwise the non-null assertion throws and
        // the service fails to start.
        usbCameraEnumerator = UsbCameraEnumerator.getInstance()!!
        usbCameraEnumerator.setupForMd(this)

        // Setting this 10 s ahead delays the first recording: creation at t=0 gives 10000, so
        // motion counts only after t=20000 ms.
        lastSavedFrameTime = System.currentTimeMillis() + 10000
        detectorThread.start()
    }

    fun startAsForeground() {
        // From Android 14 a foreground service has to state its type, here camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                12231808,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            )
        } else {
            startForeground(12231808, notif)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, so each new start, including PAUSE and RESUME, re-posts the
        // foreground notification.
        startAsForeground()
        when (intent?.action) {
            "cam.camy.UsbMotionDetectorService.STOP" -> {
                stop(this)
                return Service.START_NOT_STICKY
            }
            "cam.camy.UsbMotionDetectorService.PAUSE" -> {
                isActive = false
            }
            "cam.camy.UsbMotionDetectorService.RESUME" -> {
                // After the 1 s delay, the 10 s offset means a recording can start only about 21 s
                // after RESUME arrives.
                Timer().schedule( // cooldown for 1000ms
                    object : TimerTask() {
                        override fun run() {
                            isActive = true
                            lastSavedFrameTime = System.currentTimeMillis() + 10000
                            // onCreate has already started the worker; a thread starts only once.
                            if (detectorThread.state == Thread.State.NEW) detectorThread.start()
                        }
                    }, 1000
                )
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    fun onCameraFrame(data: ByteArray) {
        // While a clip is recording or detection is paused, frames are dropped, so the detector
        // buffers stay as they were.
        if (isRecording || !isActive) return
        // Writes into the buffer the worker is not reading: with frameIndex 0 the frame goes to
        // frames[0], the worker flips the index to 1, and detect then reads frames[0].
        frames[frameIndex].put(0, 0, data)
        isFrameReady = true
        synchronized (threadLock) {
            threadLock.notifyAll()
        }
    }

    class DetectorWorker(private val service: UsbMotionDetectorService) : Runnable {

        override fun run() {
            while (true) {
                synchronized(service.threadLock) {
                    try {
                        // The loop keeps waiting after any wake-up that brought no new frame.
                        while (!service.isFrameReady) service.threadLock.wait()
                    } catch (e: InterruptedException) {
                        Log.wtf("INTERRUPTED", e)
                        return // Поток прерван, выходим из метода run()
                    }
                    service.frameIndex = if (service.frameIndex == 0) 1 else 0
                    service.isFrameReady = false
                    service.detect()
                }
            }
        }
    }

    fun detect() {
        val currentTime = System.currentTimeMillis()
        // Reads the buffer just filled, which is the one opposite to frameIndex after the worker's
        // flip.
        val output = basicDetector.detect(frames[if (frameIndex == 0) 1 else 0])
        if (basicDetector.isDetected()) {
            if (isRecording) {
                val bfVal = bestFrame
                if (bfVal == null || bfVal.second < basicDetector.lastArea) {
                    // clone copies the pixels, so the kept frame stays independent of whatever
                    // detect returns later.
                    bestFrame = Pair(output.clone(), basicDetector.lastArea)
                }
            } else {
                // For example, lastSavedFrameTime 5000 and currentTime 15001 give 10001, which is
                // above 10000, so recording starts.
                if ((currentTime - lastSavedFrameTime) > 10000L) {
                    bestFrame = Pair(output.clone(), basicDetector.lastArea)
                    startVideoRecord()
                    lastSavedFrameTime = currentTime
                }
            }
        }
        isFrameReady = false
    }

    /**
     * clipName is the recording's start time, so the JPEG sits next to the video in the same date
     * folder, as clipName.jpg. If no user is signed in, nothing is sent and bestFrame is kept.
     */
    fun saveBestFrame(clipName: String) {
        val bfVal = bestFrame
        if (bfVal != null) {
            val bf = bfVal.first
            val user = FirebaseAuth.getInstance().uid
            if (user != null) {
                val bfm = Bitmap.createBitmap(
                    bf.cols(),
                    bf.rows(), Bitmap.Config.ARGB_8888
                )
                // matToBitmap fills an ARGB bitmap created at the Mat's own width and height,
                // which is then compressed as JPEG at quality 75.
                Utils.matToBitmap(bf, bfm)
                val bytes = ByteArrayOutputStream()
                bfm.compress(
                    Bitmap.CompressFormat.JPEG,
                    75,
                    bytes
                )
                val data = bytes.toByteArray()

                val metadata: StorageMetadata = StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .setCustomMetadata("area", bfVal.second.roundToInt().toString())
                    .setCustomMetadata("disabled", "true")
                    .setCustomMetadata("usb", usbCameraEnumerator.deviceNames.firstOrNull() ?: "null")
                    .build()
                Log.wtf("UsbMotionDetectorService", "Best frame sent")
                FirebaseStorage.getInstance().reference.child("/$user/${getDateStr()}/$clipName" + ".jpg")
                    .putBytes(data, metadata)
                bestFrame = null
            }
        }
    }

    fun upload(video: File) {
        val user = FirebaseAuth.getInstance().uid
        if (user != null) {
            val name = getSharedPreferences(
                "FlutterSharedPreferences",
                MODE_PRIVATE
            ).getString("flutter.self_name", "")

            val metadata: StorageMetadata = StorageMetadata.Builder()
                .setContentType("video/mp4")
                .setCustomMetadata("name", name)
                .setCustomMetadata("usb", usbCameraEnumerator.deviceNames.firstOrNull() ?: "null")
                .build()
            FirebaseStorage.getInstance().reference.child("/$user/${getDateStr()}/${video.name}")
                .putFile(Uri.fromFile(video), metadata)
                .addOnCompleteListener {
                    video.delete()
                }
        }
    }

    fun getDateStr(): String {
        val cal = Calendar.getInstance()
        val month = cal[Calendar.MONTH] + 1
        val day = cal[Calendar.DAY_OF_MONTH]
        // MONTH counts from 0, hence the +1, and single digits get a leading zero, so month index
        // 2 and day 5 give the year followed by 0305.
        return "" + cal[Calendar.YEAR] + (if (month < 10) "0$month" else month) + if (day < 10) "0$day" else day
    }

    fun startVideoRecord() {
        Log.wtf("UsbMotionDetectorService", "Start recording")
        val time = System.currentTimeMillis()
        val clipName = time.toString()
        isRecording = true
        recStartTime = time
        // The file has no extension; its name is the start time in ms, and the same name is reused
        // for the JPEG.
        val video = File(cacheDir, clipName) // жутко перемудрил
        usbCameraEnumerator.record(video.absolutePath, uploadCallback = {
            isRecording = false
            lastSavedFrameTime = System.currentTimeMillis() + 5000
            try {
                Log.wtf("UsbMotionDetectorService", "Start record upload")
                // The frame is saved before the video upload, and both use the same clipName.
                saveBestFrame(clipName)
                upload(it)
            } catch (e: Exception) {
                Log.e("UsbMotionDetectorService", "Record upload failed", e)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hands the camera back from motion-detection mode before the worker is stopped.
        usbCameraEnumerator.setBackFromMd()
        MotionDetectorService.setActive(false)
        // Ends the worker: a wait already in progress, or the next one, throws
        // InterruptedException and run returns.
        detectorThread.interrupt()
    }
}
