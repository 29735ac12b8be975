/*
 * Opens one UVC camera through USBMonitor and passes its NV21 frames to several consumers.
 * Permission is asked on attach, or by setPermissionResult for the first listed device. onConnect
 * opens the camera, answers any pending Flutter result with true and runs the stored callback.
 * Each frame goes in turn to the motion service as luma only, to the active Recording, and to the
 * capturer observer that startCapture sets. Those three volatile fields switch each consumer on
 * and off. onCancel answers false, and detaching the open device destroys the camera. The
 * companion holds the latest instance and the enabled flag.
 */
package cam.camy.usb

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.os.SystemClock
import android.util.Log
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import io.flutter.plugin.common.MethodChannel
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.videoio.VideoWriter
import org.opencv.videoio.Videoio
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.NV21Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * A WebRTC CameraEnumerator for a UVC USB camera (848x480 NV21): asks for the USB permission of an
 * attached camera (answering the waiting `enableUsbCamera` result), opens it, and hands its frames
 * to the WebRTC capturer, to UsbMotionDetectorService (luma) while motion detection runs, and to a
 * clip being recorded. The last one built is the instance.
 */
class UsbCameraEnumerator(ctx: Context, private var permissionResult: MethodChannel.Result?) :
    CameraEnumerator, USBMonitor.OnDeviceConnectListener {

    /**
     * Starts with no pending result, so nothing is answered until setPermissionResult is called.
     */
    constructor(ctx: Context) : this(ctx, null)

    private val monitor = USBMonitor(ctx.applicationContext, this)
    private var device: UsbDevice? = null
    private var camera: UVCCamera? = null
    private var callback: (() -> Unit)? = null
    @Volatile private var mdService: UsbMotionDetectorService? = null
    @Volatile private var observer: CapturerObserver? = null
    @Volatile private var recording: Recording? = null

    init {
        instance = this
        // Registering lets USBMonitor report devices through the listener methods below.
        monitor.register()
    }

    fun setPermissionResult(res: MethodChannel.Result) {
        // With a camera already open, the result is answered true at once and is not stored.
        // Otherwise it waits for onConnect or onCancel, and it stays pending if no device is
        // listed.
        if (camera != null) return res.success(true)
        permissionResult = res
        monitor.deviceList.firstOrNull()?.let { monitor.requestPermission(it) }
    }

    /** Runs once a camera is open (at once if one is). */
    fun setCallback(cb: () -> Unit) {
        callback = cb
        // onConnect runs the stored callback again on each later connection.
        if (camera != null) cb()
    }

    override fun onAttach(device: UsbDevice) {
        // While a camera is open, other attached devices are ignored.
        if (camera == null) monitor.requestPermission(device)
    }

    override fun onConnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock, createNew: Boolean) {
        this.device = device
        // The device is asked for MJPEG at WIDTH x HEIGHT, and onFrame receives NV21 as set by
        // setFrameCallback.
        camera = UVCCamera().apply {
            open(ctrlBlock)
            setPreviewSize(WIDTH, HEIGHT, UVCCamera.FRAME_FORMAT_MJPEG)
            setFrameCallback(IFrameCallback(::onFrame), UVCCamera.PIXEL_FORMAT_NV21)
            startPreview()
        }
        // The pending result is answered once and then cleared, so a later connect does not answer
        // it again.
        permissionResult?.success(true)
        permissionResult = null
        callback?.invoke()
    }

    override fun onCancel(device: UsbDevice) {
        permissionResult?.success(false)
        permissionResult = null
    }

    /**
     * A disconnect is handled the same as a detach.
     */
    override fun onDisconnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock) = onDettach(device)

    override fun onDettach(device: UsbDevice) {
        // Only the open device is torn down; other devices detaching leave the camera running.
        if (device != this.device) return
        camera?.destroy()
        camera = null
        this.device = null
    }

    private fun onFrame(frame: ByteBuffer) {
        // Copied into a fresh array so every consumer below reads the same stable bytes.
        val nv21 = ByteArray(frame.remaining()).also { frame.get(it) }
        // The first WIDTH*HEIGHT bytes of NV21 are the Y plane, 848*480 = 407040 bytes of luma.
        // copyOf gives the service its own array.
        mdService?.onCameraFrame(nv21.copyOf(WIDTH * HEIGHT))
        recording?.write(nv21)
        observer?.let {
            // The frame has rotation 0 and an elapsedRealtimeNanos timestamp. release drops this
            // method's reference once the observer has been handed the frame.
            val videoFrame = VideoFrame(NV21Buffer(nv21, WIDTH, HEIGHT, null), 0, SystemClock.elapsedRealtimeNanos())
            it.onFrameCaptured(videoFrame)
            videoFrame.release()
        }
    }

    /**
     * Empty until a device connects. The product name is used when present, and the device name
     * otherwise.
     */
    override fun getDeviceNames(): Array<String> = device?.let { arrayOf(it.productName ?: it.deviceName) } ?: emptyArray()

    override fun isFrontFacing(deviceName: String) = false

    override fun isBackFacing(deviceName: String) = false

    override fun createCapturer(deviceName: String?, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {
            // Set by initialize, and made the live observer only between startCapture and
            // stopCapture.
            private var capturerObserver: CapturerObserver? = null

            override fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver) {
                capturerObserver = observer
            }

            override fun startCapture(width: Int, height: Int, framerate: Int) {
                // The name falls back to the connected device's name, and then to "usb".
                eventsHandler?.onCameraOpening(deviceName ?: deviceNames.firstOrNull() ?: "usb")
                // Writing the enumerator's observer field is what makes onFrame start passing
                // frames to WebRTC.
                observer = capturerObserver
                // Reports success only if a camera is open at that moment. Frames still flow to
                // the observer if one opens later.
                capturerObserver?.onCapturerStarted(camera != null)
            }

            override fun stopCapture() {
                // Clears the shared field only if it still holds this capturer's observer, so
                // stopping an old capturer cannot cut off a newer one.
                if (observer === capturerObserver) observer = null
                capturerObserver?.onCapturerStopped()
                eventsHandler?.onCameraClosed()
            }

            // Size and rate are fixed by the camera setup; sizes requested here and in
            // startCapture are ignored.
            override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {}

            override fun dispose() = stopCapture()

            override fun isScreencast() = false
        }

    /** Frames (luma) go to the motion detector until setBackFromMd. */
    fun setupForMd(service: UsbMotionDetectorService) {
        // Replaces any earlier service, so only one detector gets frames at a time.
        mdService = service
    }

    fun setBackFromMd() {
        mdService = null
    }

    /** Records the next CLIP_FRAMES frames as an MJPEG AVI at path, then gives the file to uploadCallback on its own thread. */
    fun record(path: String, uploadCallback: (File) -> Unit) {
        // Loads OpenCV's native libraries before any Mat or VideoWriter is created.
        OpenCVLoader.initDebug()
        recording = Recording(File(path), uploadCallback)
    }

    private inner class Recording(val file: File, val done: (File) -> Unit) {
        // OpenCV's writer picks its container by the extension: the clip gets its path when done.
        private val avi = File(file.path + ".avi")
        /**
         * 60 frames at a nominal 15 fps make a 4 s clip, whatever rate the camera actually
         * delivers.
         */
        private val writer = VideoWriter(avi.path, Videoio.CAP_OPENCV_MJPEG, VideoWriter.fourcc('M', 'J', 'P', 'G'), 15.0, Size(WIDTH.toDouble(), HEIGHT.toDouble()), true)
        private var frames = 0

        fun write(nv21: ByteArray) {
            // NV21 is HEIGHT * 3 / 2 rows of WIDTH bytes: 720 rows of 848, luma first, then
            // interleaved chroma.
            val yuv = Mat(HEIGHT * 3 / 2, WIDTH, CvType.CV_8UC1)
            yuv.put(0, 0, nv21)
            val bgr = Mat()
            Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_NV21)
            writer.write(bgr)
            yuv.release()
            bgr.release()
            // Returns until the 60th frame has been written; that frame closes the clip.
            if (++frames < CLIP_FRAMES) return
            writer.release()
            avi.renameTo(file)
            // Clearing the field stops onFrame from passing further frames to this finished
            // writer.
            recording = null
            Log.d("UsbCameraEnumerator", "recorded ${file.length()} bytes")
            // The callback runs on a new thread so the upload does not hold up the frame callback.
            thread { done(file) }
        }
    }

    companion object {
        const val WIDTH = 848
        const val HEIGHT = 480
        private const val CLIP_FRAMES = 60
        private const val KEY = "flutter.usb_camera_enabled"
        private var sp: SharedPreferences? = null

        /**
         * From Java the property getter is named instanceOrNull, which leaves the name getInstance
         * for the function below.
         */
        @get:JvmName("instanceOrNull")
        var instance: UsbCameraEnumerator? = null
            private set

        fun getInstance() = instance

        fun setSp(sp: SharedPreferences) {
            this.sp = sp
        }

        /**
         * False until setSp is called, and also when the key is absent.
         */
        fun isUsbEnabled() = sp?.getBoolean(KEY, false) ?: false

        fun setUsbEnabled(enabled: Boolean) {
            // Does nothing until setSp has been called.
            sp?.edit()?.putBoolean(KEY, enabled)?.apply()
        }
    }
}
