/*
 * Keeps one set of local camera streams and the WebRTC viewers that share them. Streams come from
 * a USB capturer when that is enabled, or else from a back and a front built-in capturer. One of
 * the built-in capturers runs at the requested quality and the other at 240p, and isFrontMini
 * picks which is which. Viewers arrive through onNewConnection, are held in clients keyed by their
 * "v" id, and get 10 s to connect. When the last one disconnects, the capture objects are torn
 * down on the main thread and the camera is handed back.
 */
package cam.camy.viewersconnections

import android.hardware.camera2.CameraCharacteristics
import android.util.Log
import cam.camy.App
import cam.camy.CameraApi
import cam.camy.CameraModeActivity
import cam.camy.FirebaseRtcClient
import cam.camy.MicrophoneProvider
import cam.camy.Quality
import cam.camy.WebRtcClient
import cam.camy.WebRtcClient.Companion.peerConnectionFactory
import cam.camy.WebRtcObserver
import cam.camy.adaptOutputFormat
import cam.camy.launch
import cam.camy.motion.FaceScheduler
import cam.camy.motion.MotionScheduler
import cam.camy.usb.UsbCameraEnumerator
import com.valsaza.webrtc.utils.EglUtils
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2CapturerWithTorch
import org.webrtc.Camera2EnumeratorWithTorch
import org.webrtc.CameraVideoCapturer
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

object ViewersConnectionsManager2 : CameraVideoCapturer.CameraEventsHandler {
    // The 10 s timer removes entries from its own thread.
    val clients: MutableMap<String, WebRtcClient> = ConcurrentHashMap()
    /**
     * Source for the back camera or the USB capturer; videoSource2 feeds the front camera.
     */
    private var videoSource: VideoSource? = null
    private var videoSource2: VideoSource? = null
    private var localStream: MediaStream? = null
    private var localStream2: MediaStream? = null
    private var usbCapturer: CameraVideoCapturer? = null
    /**
     * Every helper created here is kept so stopCamera can dispose it, including helpers whose
     * capturer failed to initialize.
     */
    private val surfaceTextureHelpers = mutableListOf<SurfaceTextureHelper>()
    var cam1Capturer: Camera2CapturerWithTorch? = null
        private set
    var cam2Capturer: Camera2CapturerWithTorch? = null
        private set
    private var camAudio: AudioTrack? = null
    /**
     * Height of the full-size stream, 720 until a request changes it; onCameraFreezed derives a
     * width from it.
     */
    private var lastQuality = 720
    /**
     * Created on first use and shared by every audio track made here.
     */
    private val audioSource by lazy {
        peerConnectionFactory.createAudioSource(MediaConstraints())
    }
    val smallStreamQuality = Quality._240P
    /**
     * True means cam1Capturer (back) runs at lastQuality and cam2Capturer (front) at 240p; false
     * swaps them.
     */
    var isFrontMini = true

    val hasActiveConnections: Boolean
        get() = clients.isNotEmpty()

    /**
     * Returns zero, one or two streams: the back stream first, then the front one. With a single
     * front-only device, that camera becomes the "back" stream at full quality, and no second
     * stream is made.
     */
    fun createCamera1Stream(cameraSide: String, cameraQuality: Int): Array<MediaStream> {
        val enumerator = Camera2EnumeratorWithTorch(App.app)
        // Only used in the log line below.
        val isFront = cameraSide != "environment"

        val deviceNames = enumerator.deviceNames
        val list = mutableListOf<MediaStream>()
        lastQuality = cameraQuality

        // Find the back-facing camera for the first stream
        val backCamera = deviceNames.find { enumerator.isBackFacing(it) }
            ?: deviceNames.firstOrNull() // Fallback if no back-facing camera is found

        runBlocking {
            if (backCamera != null) {
                val stream = createStreamForCamera(backCamera, cameraQuality, "BackCameraThread")
                if (stream != null) {
                    localStream = stream
                    Log.d(
                        "CameraCheck",
                        "Back camera stream created successfully + isFront: $isFront"
                    )
                    list.add(stream)
                } else {
                    Log.e("CameraCheck", "Failed to create stream for Back camera")
                }
            }
        }

        // Find the front-facing camera for the second stream, unless it already serves as the back one
        val frontCamera = deviceNames.find { enumerator.isFrontFacing(it) && it != backCamera }

        // The front stream reuses camAudio made for the back stream above, so both streams carry
        // the same audio track.
        if (frontCamera != null) {
            val stream =
                createStreamForCamera(frontCamera, cameraQuality, "FrontCameraThread", true)
            if (stream != null) {
                localStream2 = stream
                Log.d("CameraCheck", "Front camera stream created successfully")
                list.add(stream)
            } else {
                Log.e("CameraCheck", "Failed to create stream for front camera")
            }
        }
        return list.toTypedArray()
    }

    /**
     * Streams are made once and then reused. Later calls only re-aim the capturers at a new
     * quality, unless keepQuality is true.
     */
    fun createStream(
        cameraSide: String,
        cameraQuality: Int,
        keepQuality: Boolean
    ): Array<MediaStream> {
        // Example: lastQuality 720, request 1080 with keepQuality false. The full capturer gets
        // 1080's size, the mini one gets 240p, and lastQuality becomes 1080. An unknown value
        // falls back to HD's size.
        if (cameraQuality != lastQuality && !keepQuality) {
            val asSize = Quality.fromInt(cameraQuality)?.asSize ?: Quality.HD.asSize
            (if (isFrontMini) cam1Capturer else cam2Capturer)?.changeCaptureFormat(asSize.height, asSize.width, 30)
            (if (isFrontMini) cam2Capturer else cam1Capturer)?.changeCaptureFormat(
                smallStreamQuality.bigSide,
                smallStreamQuality.smallSide,
                30
            )
            lastQuality = cameraQuality
        }

        val list = mutableListOf<MediaStream>()
        localStream?.let { list.add(it) }
        localStream2?.let { list.add(it) }

        // Streams that already exist win over creating new ones, so a USB or camera choice holds
        // until stopCamera clears them.
        if (list.isNotEmpty()) return list.toTypedArray()

        // USB is tried first; if no USB capturer is available, the built-in cameras are used.
        if (UsbCameraEnumerator.isUsbEnabled()) {
            val stream = createUsbStream(cameraQuality)
            if (stream != null) return arrayOf(stream)
        }
        return createCamera1Stream(cameraSide, cameraQuality)
    }

    /**
     * Needs "v" (viewer id), "h" (quality) and "s" (side); if any is missing, the message is
     * logged and dropped without creating a client.
     */
    fun onNewConnection(json: JSONObject, listener: ViewerConnectionCallback? = null) {
        val vid: String
        val quality: Int
        val side: String
        try {
            vid = json.getString("v")
            quality = json.getInt("h")
            side = json.getString("s")
        } catch (e: JSONException) {
            Log.wtf("JSON", e)
            return
        }

        val client = FirebaseRtcClient(vid, quality, side)
        onWillConnect()

        // Drop the viewer if it hasn't connected in time
        val timer = Timer()
        // After 10 000 ms without onConnected, the client is closed, and its map entry is removed
        // only if it still points at this client.
        timer.schedule(object : TimerTask() {
            override fun run() {
                client.closeAndDispose()
                clients.remove(vid, client)
            }
        }, 10000)

        client.observer = object : WebRtcObserver {
            override fun onConnected() {
                timer.cancel()
                // Aims the full-size capturer at this viewer's quality, so the most recent viewer
                // to connect sets it for everyone.
                changeResolution(quality)
                listener?.onConnect()
            }


            // Only the disconnect that empties the map calls the listener and tears the camera
            // down.
            override fun onDisconnected() {
                timer.cancel()
                clients.remove(vid, client)
                if(clients.isEmpty()){
                    listener?.onDisconnect()
                    onDisconnectedAll()
                }
            }
        }
        // Clients are stored before connect(), so hasActiveConnections also counts viewers that
        // are still pending. A repeated vid replaces the map entry, and each client removes only
        // its own entry.
        clients[vid] = client
        client.connect()
        Log.d("CameraCheck", "ClientsV2: ${clients.size}")
    }


    /**
     * The capturer always starts at 1920x1080 at 30 fps; adaptOutputFormat scales the source's
     * output to cameraQuality instead.
     */
    private fun createUsbStream(cameraQuality: Int): MediaStream? {
        // Re-adapts a source left from earlier, then replaces it below.
        if (cameraQuality != lastQuality) {
            videoSource?.let { adaptOutputFormat(it, cameraQuality) }
            lastQuality = cameraQuality
        }
        // Returns null before any source or track is made when no USB enumerator instance exists.
        usbCapturer = UsbCameraEnumerator.instance?.createCapturer(null, this)
            ?: return null

        val vs = peerConnectionFactory.createVideoSource(false)
        adaptOutputFormat(vs, cameraQuality)
        videoSource = vs
        usbCapturer?.initialize(
            SurfaceTextureHelper.create(
                Thread.currentThread().name, EglUtils.getRootEglBaseContext()
            ).also { surfaceTextureHelpers += it }, App.app, vs.capturerObserver
        )
        usbCapturer?.startCapture(1920, 1080, 30)
        val vt = peerConnectionFactory.createVideoTrack(UUID.randomUUID().toString(), vs)
        val audioTrack = peerConnectionFactory.createAudioTrack(UUID.randomUUID().toString(), audioSource)
        audioTrack.setEnabled(true)

        val stream = peerConnectionFactory.createLocalMediaStream(UUID.randomUUID().toString())
        stream.addTrack(vt)
        stream.addTrack(audioTrack)
        localStream = stream
        return stream
    }

    /**
     * Stores the source and capturer in the back or front slots before initializing, so stopCamera
     * can release them even if initialization throws. On an exception, the method logs it and
     * returns null.
     */
    fun createStreamForCamera(
        camera: String,
        cameraQuality: Int,
        threadName: String,
        isFrontCamera: Boolean = false
    ): MediaStream? {
        val vs = peerConnectionFactory.createVideoSource(false)
        if (isFrontCamera) {
            videoSource2 = vs
        } else {
            videoSource = vs
        }
        val enumerator = Camera2EnumeratorWithTorch(App.app)
        val cameraCapturer = enumerator.createCapturer(camera, this) as Camera2CapturerWithTorch
        if (isFrontCamera) {
            cam2Capturer = cameraCapturer
        } else {
            cam1Capturer = cameraCapturer
        }
        val sth = SurfaceTextureHelper.create(
            threadName, EglUtils.getRootEglBaseContext()
        )
        surfaceTextureHelpers += sth
        try {
            cameraCapturer.initialize(sth, App.app, vs.capturerObserver)
            val quality = Quality.fromInt(cameraQuality) ?: Quality.HD
            Log.d("capture", "try capture")
            // Back starts at the requested quality (unknown values give HD), and front at 240p,
            // which matches isFrontMini's default of true.
            if (!isFrontCamera) {
                cameraCapturer.startCapture(quality.bigSide, quality.smallSide, 30)
            } else {
                cameraCapturer.startCapture(
                    smallStreamQuality.bigSide,
                    smallStreamQuality.smallSide,
                    30
                )
            }

            Log.d("capture", "success capture")
            val vt = peerConnectionFactory.createVideoTrack(UUID.randomUUID().toString(), vs)
            // Only the back camera makes the audio track; the front stream gets the one already in
            // camAudio.
            if (!isFrontCamera) {
                camAudio = peerConnectionFactory.createAudioTrack(
                    UUID.randomUUID().toString(),
                    audioSource
                )
            }
            // The "F"/"B" prefix marks which camera a stream id belongs to, matching the side
            // letters switchStreamsQuality takes.
            val stream = if (isFrontCamera) {
                peerConnectionFactory.createLocalMediaStream("F" + UUID.randomUUID().toString())
            } else {
                peerConnectionFactory.createLocalMediaStream("B" + UUID.randomUUID().toString())
            }
            stream.addTrack(vt)
            stream.addTrack(camAudio)
            return stream
        } catch (e: Exception) {
            Log.e("CameraStream", "Error initializing camera stream: ${e.localizedMessage}")
            return null
        }
    }

    fun disconnectAll() {
        // Works on a snapshot of the values, so closing a client that removes its own entry does
        // not change the collection being looped over.
        clients.values.toList().forEach { it.closeAndDispose() }
    }

    /**
     * Must run on the main thread (both callers launch it there). Clears the viewer map without
     * closing clients.
     */
    private fun stopCamera() {
        clients.clear()
        // camAudio sits in both streams; taking it out of the second stream first keeps it from
        // being disposed by both stream disposals.
        localStream2?.removeTrack(camAudio)
        localStream?.dispose()
        localStream2?.dispose()
        localStream = null
        localStream2 = null
        camAudio = null
        usbCapturer?.stopCapture()
        usbCapturer?.dispose()
        usbCapturer = null
        // Each capturer is stopped before it is disposed.
        cam1Capturer?.stopCapture()
        cam2Capturer?.stopCapture()
        cam1Capturer?.dispose()
        cam2Capturer?.dispose()
        cam1Capturer = null
        cam2Capturer = null
        // The sources and helpers go once no capturer feeds them.
        videoSource?.dispose()
        videoSource = null
        videoSource2?.dispose()
        videoSource2 = null
        surfaceTextureHelpers.forEach { it.dispose() }
        surfaceTextureHelpers.clear()
    }

    /**
     * Camera events are only logged here; a freeze additionally restarts capture.
     */
    override fun onCameraError(error: String) {
        Log.wtf("WRC", error)
    }

    override fun onCameraDisconnected() {
    }

    /**
     * Restarts the USB capturer, or both built-in capturers. The camera not marked as mini gets
     * lastQuality, and the mini camera gets 240p.
     */
    override fun onCameraFreezed(error: String) {
        Log.wtf("WRC", error)
        usbCapturer?.stopCapture()
        usbCapturer?.startCapture(1920, 1080, 30)
        cam1Capturer?.stopCapture()
        cam2Capturer?.stopCapture()
        if (isFrontMini) {
            // Width comes from lastQuality at 16:9, e.g. 720 gives 1280x720 and 480 gives 853x480
            // after integer division.
            cam1Capturer?.startCapture(
                lastQuality * 16 / 9,
                lastQuality,
                30
            )
            cam2Capturer?.startCapture(
                smallStreamQuality.bigSide,
                smallStreamQuality.smallSide,
                30
            )
        } else {
            cam2Capturer?.startCapture(
                lastQuality * 16 / 9,
                lastQuality,
                30
            )
            cam1Capturer?.startCapture(
                smallStreamQuality.bigSide,
                smallStreamQuality.smallSide,
                30
            )
        }
    }

    override fun onCameraClosed() {
    }

    override fun onCameraOpening(cameraName: String?) {
    }

    override fun onFirstFrameAvailable() {
    }

    /**
     * Moves the microphone to WebRTC and tells the activity, if it still exists, on the main
     * thread.
     */
    private fun onWillConnect() {
        MicrophoneProvider.switchToWebRtc()
        launch(Dispatchers.Main) {
            CameraModeActivity.instance?.get()?.onViewerConnection()
        }
    }

    /**
     * After stopCamera, waits 100 ms and then asks MotionScheduler; FaceScheduler is asked only if
     * MotionScheduler returns false. If neither schedules anything, the camera API is restored,
     * and otherwise it is force-stopped.
     */
    internal fun onDisconnectedAll() {
        CoroutineScope(Dispatchers.Main).launch {
            stopCamera()
            delay(100)
            if (!MotionScheduler.schedule(App.app) && !FaceScheduler.schedule(App.app)) {
                CameraApi.restore()
            } else {
                CameraApi.forceStop()
            }
            CameraModeActivity.instance?.get()?.onAllDisconnected()
        }
    }

    /**
     * Tears down capture on the main thread, with no scheduler or activity calls.
     */
    fun disposeCamera() {
        CoroutineScope(Dispatchers.Main).launch {
            ViewersConnectionsManager2.stopCamera()
        }
    }

    /**
     * side "B" makes the back camera full size and the front 240p; any other value swaps them.
     * Does nothing unless a front capturer and a second stream exist, e.g. not for USB or
     * single-camera setups.
     */
    fun switchStreamsQuality(side: String) {
        if (cam2Capturer == null || localStream2 == null) return
        getCamSizes(cam1Capturer)
        getCamSizes(cam2Capturer)
        isFrontMini = side == "B"
        Log.d("CameraCheck", "lastQuality: $lastQuality")
        // Reuses lastQuality, so only which camera is large changes, not the size.
        val quality = Quality.fromInt(lastQuality) ?: Quality.HD
        if (isFrontMini) {
            cam1Capturer?.changeCaptureFormat(
                quality.bigSide,
                quality.smallSide,
                30
            )
            cam2Capturer?.changeCaptureFormat(
                smallStreamQuality.bigSide,
                smallStreamQuality.smallSide,
                30
            )
        } else {
            cam1Capturer?.changeCaptureFormat(
                smallStreamQuality.bigSide,
                smallStreamQuality.smallSide,
                30
            )
            cam2Capturer?.changeCaptureFormat(
                quality.bigSide,
                quality.smallSide,
                30
            )
        }

    }

    /**
     * Only logs the sensor orientation and lens facing; nothing is returned or stored.
     */
    fun getCamSizes(cameraCapturer: Camera2CapturerWithTorch?) {
        if (cameraCapturer == null) return

        // Get the CameraManager instance
        val cameraManager = cameraCapturer.cameraManager

        // Get the characteristics of a specific camera
        val cameraCharacteristics =
            cameraManager.getCameraCharacteristics(cameraCapturer.cameraName)

        // Obtain the sensor orientation for the camera
        val sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)

        // Determine if the current camera is the front camera by checking its lens facing
        val isFrontCamera = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT

        // Log the sensor orientation and whether it's the front camera for debugging
        Log.d(
            "CameraCheck",
            "Sensor Orientation: $sensorOrientation, Is Front Camera: $isFrontCamera"
        )
    }
    /**
     * Changes only the full-size capturer chosen by isFrontMini; the 240p one is left alone. A
     * repeated quality is just logged.
     */
    fun changeResolution(cameraQuality: Int){
        val quality = Quality.fromInt(cameraQuality) ?: Quality.HD
        if (cameraQuality != lastQuality) {
            if (isFrontMini) {
                cam1Capturer?.changeCaptureFormat(
                    quality.bigSide,
                    quality.smallSide,
                    30
                )
            } else {
                cam2Capturer?.changeCaptureFormat(
                    quality.bigSide,
                    quality.smallSide,
                    30
                )
            }
            lastQuality = cameraQuality
        } else {
            Log.d("CameraCheck", "Don't adaptRes")
        }
    }

}
