/*
 * Manages the phone's side of live viewing sessions. Each incoming JSON request becomes a
 * FirebaseRtcClient, kept in a map by viewer id, and every request wakes the microphone and the
 * camera screen. createStream hands out one shared local stream, built from a USB camera when
 * enabled and present and otherwise from a built-in camera, with one shared audio source. Capture
 * size follows the height each viewer asks for once it connects, tracked in lastQuality. When the
 * last client disconnects, the camera objects are torn down on the main thread, and camera mode is
 * either handed to motion or face scheduling or restored.
 */
package cam.camy.viewersconnections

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

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.CameraCapturerWithTorch
import org.webrtc.CameraEnumeratorWithTorch
import org.webrtc.CameraVideoCapturer
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

/**
 * Also receives camera events from both kinds of capturer, since each is created with this object
 * as its events handler.
 */
object ViewersConnectionsManager1 : CameraVideoCapturer.CameraEventsHandler {

    // The 10-second timer removes entries from its own thread.
    private val clients: MutableMap<String, WebRtcClient> = ConcurrentHashMap()
    /**
     * Set only by createUsbStream, and stopped and released in stopCamera.
     */
    private var usbCapturer: CameraVideoCapturer? = null
    /**
     * Created with the calling thread's name and the shared root EGL context, and disposed last in
     * stopCamera.
     */
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Cached stream that createStream returns instead of opening a camera again; only stopCamera
     * clears it.
     */
    private var localStream: MediaStream? = null
    private var videoSource: VideoSource? = null
    /**
     * Built-in camera capturer, readable from outside but assigned only here when a camera is
     * opened.
     */
    var cam1Capturer: CameraCapturerWithTorch? = null
        private set
    /**
     * Height last applied to capture, compared against new requests so the format changes only on
     * a real change.
     */
    private var lastQuality: Int = 720


    /**
     * Reads keys v (viewer id), h (requested height) and s (camera side), then registers and
     * connects a client. Malformed JSON is logged and dropped before any state changes.
     */
    fun onNewConnection(json: JSONObject, callback: ViewerConnectionCallback? = null) {
        val clientId: String
        val heightResolution: Int
        val cameraSide: String
        try {
            clientId = json.getString("v")
            heightResolution = json.getInt("h")
            cameraSide = json.getString("s")
        } catch (ex: JSONException) {
            Log.wtf("JSON", ex)
            return
        }

        // onWillConnect runs for every request, before the client has connected.
        val client = FirebaseRtcClient(clientId, heightResolution, cameraSide)
        onWillConnect()

        // Drop the client if it has not connected within 10 seconds
        val timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    client.closeAndDispose()
                    clients.remove(clientId, client)
                }
            }, 10_000L)
        }

        client.observer = object : WebRtcObserver {
            override fun onConnected() {
                // Cancelling stops the 10-second drop, so the timer disposes only clients that
                // never connect.
                timer.cancel()
                // Resizing happens only on connect. For example, a viewer asking for 1080 while
                // lastQuality is 720 switches the built-in capture to the 1080 format.
                changeResolution(heightResolution)
                callback?.onConnect()
            }

            override fun onDisconnected() {
                timer.cancel()
                // A newer client of the same viewer keeps its entry.
                clients.remove(clientId, client)

                // The callback and the teardown run only for the last client; other viewers keep
                // the camera running.
                if (clients.isEmpty()) {
                    callback?.onDisconnect()
                    onDisconnectedAll()
                }
            }
        }

        // A repeated viewer id replaces the older map entry, and the older client is not closed
        // here.
        clients[clientId] = client
        client.connect()
        Log.d("CameraCheck", "ClientsV1: ${clients.size}")
    }

    /**
     * True while any client is registered, including clients still inside their 10-second connect
     * window.
     */
    val hasActiveConnections: Boolean
        get() = clients.isNotEmpty()

    /**
     * Created once on first use and shared by the audio track of every stream built here;
     * stopCamera does not dispose it.
     */
    val audioSource: AudioSource by lazy {
        peerConnectionFactory.createAudioSource(MediaConstraints())
    }

    /**
     * Builds the shared stream from the USB camera, or returns null when UsbCameraEnumerator has
     * no instance.
     */
    fun createUsbStream(heightResolution: Int): MediaStream? {
        // Adapts any existing source before a new one is made, and lastQuality is updated either
        // way.
        if (heightResolution != lastQuality) {
            videoSource?.adaptOutputFormat(heightResolution)
            lastQuality = heightResolution
        }
        UsbCameraEnumerator.getInstance()?.let {
            val capturerUsb: CameraVideoCapturer = it.createCapturer(null, this)
            usbCapturer = capturerUsb
            val videoSource: VideoSource = peerConnectionFactory.createVideoSource(false)
            videoSource.adaptOutputFormat(heightResolution)
            ViewersConnectionsManager1.videoSource = videoSource

            capturerUsb.initialize(
                SurfaceTextureHelper.create(
                    Thread.currentThread().name,
                    EglUtils.getRootEglBaseContext()
                ).also { surfaceTextureHelper = it },
                App.app,
                videoSource.capturerObserver
            )
            // USB capture always starts at 1920x1080 and 30 fps; the requested height is applied
            // by adapting the source's output format instead.
            capturerUsb.startCapture(1920, 1080, 30)

            val videoTrackId = UUID.randomUUID().toString()
            val videoTrack = peerConnectionFactory.createVideoTrack(videoTrackId, videoSource)

            val audioTrackId = UUID.randomUUID().toString()
            val audioTrack =
                peerConnectionFactory.createAudioTrack(audioTrackId, audioSource).apply {
                    setEnabled(true)
                }


            val streamId = UUID.randomUUID().toString()
            val localMediaStream = peerConnectionFactory.createLocalMediaStream(streamId).apply {
                addTrack(videoTrack)
                addTrack(audioTrack)
            }
            localStream = localMediaStream
            return localMediaStream
        } ?: return null
    }

    /**
     * Picks the first camera facing the requested side, with anything other than environment
     * meaning front, and otherwise falls back to the first camera. If no camera exists or opening
     * it throws, the stream carries only the audio track.
     */
    fun createCamera1Stream(cameraSide: String?, heightResolution: Int): MediaStream {
        val videoSource = peerConnectionFactory.createVideoSource(false)
        ViewersConnectionsManager1.videoSource = videoSource
        val enumerator = CameraEnumeratorWithTorch(false /* captureToTexture */)
        val isFront = cameraSide != "environment"
        val deviceName =
            enumerator.deviceNames.firstOrNull { if (isFront) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
        val videoTrack = deviceName?.let { deviceName ->
            val capturer =
                enumerator.createCapturer(deviceName, this) as CameraCapturerWithTorch

            cam1Capturer = capturer
            val surfaceTextureHelper = SurfaceTextureHelper.create(
                /* threadName = */ Thread.currentThread().name,
                /* sharedContext = */ EglUtils.getRootEglBaseContext()
            )
            ViewersConnectionsManager1.surfaceTextureHelper = surfaceTextureHelper
            try {
                capturer.initialize(
                    surfaceTextureHelper,
                    App.app,
                    videoSource.capturerObserver
                )
                // Unknown heights fall back to HD, and capture is requested landscape, big side by
                // small side.
                val quality = Quality.fromInt(heightResolution) ?: Quality.HD
                capturer.startCapture(quality.bigSide, quality.smallSide, 30)
                val videoTrackId = UUID.randomUUID().toString()
                peerConnectionFactory.createVideoTrack(videoTrackId, videoSource)
            } catch (ex: Exception) {
                ex.localizedMessage?.let {
                    Log.d("crash", it)
                }
                null
            }
        }

        // Audio is added even when video failed, so the stream always has an audio track.
        val audioTrackId = UUID.randomUUID().toString()
        val audioTrack = peerConnectionFactory.createAudioTrack(audioTrackId, audioSource).apply {
            setEnabled(true)
        }
        val streamId = UUID.randomUUID().toString()
        val localMediaStream = peerConnectionFactory.createLocalMediaStream(streamId).apply {
            videoTrack?.let { addTrack(it) }
            addTrack(audioTrack)
        }
        localStream = localMediaStream

        return localMediaStream
    }

    /**
     * Returns the cached stream when one exists, so only the first call chooses between USB and
     * built-in camera; later calls can only retune the built-in capturer. keepQuality skips that
     * retune and leaves lastQuality unchanged.
     */
    fun createStream(cameraSide: String, heightResolution: Int, keepQuality: Boolean): MediaStream {
        if (heightResolution != lastQuality && !keepQuality) {
            val quality = Quality.fromInt(heightResolution) ?: Quality.HD
            cam1Capturer?.changeCaptureFormat(quality.asSize.height, quality.asSize.width, 30)
            lastQuality = heightResolution
        }
        // With USB enabled but no enumerator instance, createUsbStream returns null and the
        // built-in camera is used.
        return localStream ?: if (UsbCameraEnumerator.isUsbEnabled()) {
            createUsbStream(heightResolution) ?: createCamera1Stream(cameraSide, heightResolution)
        } else {
            createCamera1Stream(cameraSide, heightResolution)
        }
    }

    /**
     * Closes each client from a snapshot list; the map itself is not cleared here.
     */
    fun disconnectAll() {
        clients.values.toList().forEach {
            it.closeAndDispose()
        }
    }

    /**
     * Clears the client map, then releases the stream, capturers, source and helper in that order.
     * Each is nulled so the next createStream builds everything anew.
     */
    fun stopCamera() {
        clients.clear()
        localStream?.dispose()
        localStream = null

        // For both capturers, capture is stopped before the capturer is disposed.
        usbCapturer?.stopCapture()
        usbCapturer?.dispose()
        usbCapturer = null

        cam1Capturer?.stopCapture()
        cam1Capturer?.dispose()
        cam1Capturer = null

        // The source and the helper go once no capturer feeds them.
        videoSource?.dispose()
        videoSource = null

        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
    }

    override fun onCameraError(error: String) {
        Log.wtf("WRC", error)
    }

    override fun onCameraDisconnected() {

    }

    /**
     * Restarts whichever capturers exist. The built-in one gets a 16:9 width from lastQuality, so
     * 720 gives 1280x720 and 1080 gives 1920x1080.
     */
    override fun onCameraFreezed(error: String) {
        Log.wtf("WRC", error)
        usbCapturer?.stopCapture()
        usbCapturer?.startCapture(1920, 1080, 30)
        cam1Capturer?.stopCapture()
        cam1Capturer?.startCapture(lastQuality * 16 / 9, lastQuality, 30)
    }

    override fun onCameraOpening(cameraName: String) {

    }

    override fun onFirstFrameAvailable() {

    }

    override fun onCameraClosed() {

    }

    /**
     * Switches the microphone to WebRTC use, then tells the camera screen on the main thread, if
     * that screen is still alive.
     */
    fun onWillConnect() {
        MicrophoneProvider.switchToWebRtc()
        launch(Dispatchers.Main) {
            CameraModeActivity.instance?.get()?.onViewerConnection()
        }
    }

    /**
     * On the main thread: stopCamera, a 100 ms pause, then forceStop if motion or face scheduling
     * takes over, otherwise restore, and finally the camera screen is notified. FaceScheduler is
     * asked only when MotionScheduler.schedule returns false.
     */
    fun onDisconnectedAll() {
        CoroutineScope(Dispatchers.Main).launch {
            stopCamera()
            delay(100)
            if (MotionScheduler.schedule(App.app) || FaceScheduler.schedule(App.app)) {
                CameraApi.forceStop()
            } else {
                CameraApi.restore()
            }
            CameraModeActivity.instance?.get()?.onAllDisconnected()
        }
    }

    /**
     * Releases camera resources on the main thread without touching the schedulers or the screen.
     */
    fun disposeCamera() {
        CoroutineScope(Dispatchers.Main).launch {
            stopCamera()
        }
    }

    /**
     * Applies a viewer's height to the built-in capturer only, and only when it differs from
     * lastQuality. Unknown heights use HD sizes but still record the raw height.
     */
    fun changeResolution(heightResolution: Int) {
        val quality = Quality.fromInt(heightResolution) ?: Quality.HD
        if (heightResolution != lastQuality) {
            cam1Capturer?.changeCaptureFormat(quality.bigSide, quality.smallSide, 30)
            lastQuality = heightResolution
        }else{
            Log.d("CameraCheck", "Don't adaptRes")
        }
    }
}
