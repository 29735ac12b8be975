/*
 * Tracks viewer WebRTC clients by room and builds one local camera and microphone stream that it
 * hands out through createStream. A new connection is parsed from its payload, given a 10 s
 * connect timeout and an observer, stored in the clients map, and only then connected. When a
 * client connects, its resolution is applied to the Camera1 capturer. When the last client leaves,
 * the camera pipeline is torn down on the main thread and the camera API is restored or force
 * stopped. The capturers, video source, texture helper, stream and lastQuality are shared state:
 * createStream reuses them, and stopCamera releases them.
 */
package cam.camy

import android.util.Log

import cam.camy.motion.FaceScheduler
import cam.camy.motion.MotionScheduler
import cam.camy.usb.UsbCameraEnumerator

import com.valsaza.webrtc.utils.EglUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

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
import org.webrtc.VideoTrack

/**
 * Every capturer this object creates is given this object as its camera events handler.
 */
object ViewersConnectionsManager: CameraVideoCapturer.CameraEventsHandler {

    private var usbCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    var cam1Capturer: CameraCapturerWithTorch? = null
        private set
    private var videoSource: VideoSource? = null
    private var localStream: MediaStream? = null
    /**
     * The last applied resolution, used to skip redundant format changes; onCameraFreezed also
     * uses it as the capture height.
     */
    private var lastQuality: Int = 720
    /**
     * Created once, on first use, and shared by every stream built here; stopCamera does not
     * dispose it.
     */
    private val audioSource: AudioSource by lazy {
        WebRtcClient.peerConnectionFactory.createAudioSource(MediaConstraints())!!
    }

    /**
     * Also true while a client is still inside its 10 s connect window.
     */
    val hasActiveConnections: Boolean
        get() = clients.isNotEmpty()

    // The 10 s timer removes entries from its own thread.
    internal val clients: MutableMap<String, WebRtcClient> = ConcurrentHashMap()

    /**
     * Read once, when the object is first initialised.
     */
    private val stopStream: Boolean = FirebaseRemoteConfig.getInstance().getBoolean("stop_stream")

    /**
     * The payload must hold "v" (room), "h" (resolution) and "s" (camera side); if any is missing, it logs and
     * returns without creating a client.
     */
    fun onNewConnection(json: JSONObject, callback: ViewerConnectionCallback? = null) {
        val room: String
        val resolution: Int
        val cameraSide: String
        try {
            room = json.getString("v")
            resolution = json.getInt("h")
            cameraSide = json.getString("s")
        } catch (e: JSONException) {
            Log.wtf("JSON", e)
            return
        }
        val client = FirebaseRtcClient(room, resolution, cameraSide)
        onWillConnect()
        // Each connection gets its own Timer thread.
        val timer = Timer()
        // Drops the client if it has not connected within 10 seconds
        timer.schedule(object : TimerTask() {
            override fun run() {
                client.closeAndDispose()
                // The two-argument remove deletes the entry only if the room still maps to this
                // client.
                clients.remove(room, client)
            }
        }, 10_000)
        client.setObserver(object : WebRtcObserver {

            override fun onConnected() {
                // Cancelling the timer keeps the timeout from closing a client that is already
                // connected.
                timer.cancel()
                changeResolution(resolution)
                callback?.onConnect()
            }

            override fun onDisconnected() {
                timer.cancel()
                // A newer client of the same room keeps its entry.
                clients.remove(room, client)
                // onDisconnect and onDisconnectedAll run only when this removal leaves the map
                // empty.
                if (clients.isEmpty()) {
                    callback?.onDisconnect()
                    onDisconnectedAll()
                }
            }
        })
        // A second connection for the same room replaces the earlier entry; the earlier client is
        // not closed here.
        clients[room] = client
        client.connect()
    }

    private fun createUsbStream(resolution: Int): MediaStream? {
        // When the requested resolution differs, the current source is adapted before a new source
        // is built, and lastQuality is recorded.
        if (resolution != lastQuality) {
            videoSource?.let {
                it.adaptOutputFormat(resolution)
            }
            lastQuality = resolution
        }
        // Returns null when there is no USB enumerator, which lets createStream fall back to
        // Camera1.
        val enumerator = UsbCameraEnumerator.instance ?: return null
        enumerator.createCapturer(null, this).let {
            usbCapturer = it
            val source = WebRtcClient.peerConnectionFactory.createVideoSource(false)
            source.adaptOutputFormat(resolution)
            videoSource = source
            it.initialize(SurfaceTextureHelper.create(
                Thread.currentThread().name,
                EglUtils.getRootEglBaseContext()
            ).also { helper -> surfaceTextureHelper = helper }, App.app, source.capturerObserver)
            // USB capture is always requested at 1920x1080 and 30 fps, whatever the requested
            // resolution.
            it.startCapture(1920, 1080, 30)
        }
        val videoTrack = WebRtcClient.peerConnectionFactory.createVideoTrack(UUID.randomUUID().toString(), videoSource!!)
        val audioTrack = WebRtcClient.peerConnectionFactory.createAudioTrack(UUID.randomUUID().toString(), audioSource)
        audioTrack.setEnabled(true)
        localStream = WebRtcClient.peerConnectionFactory.createLocalMediaStream(UUID.randomUUID().toString()).apply {
            addTrack(videoTrack)
            addTrack(audioTrack)
        }
        return localStream
    }

    private fun createCamera1Stream(cameraSide: String, resolution: Int): MediaStream {
        val videoSource = WebRtcClient.peerConnectionFactory.createVideoSource(false)
        ViewersConnectionsManager.videoSource = videoSource
        var videoTrack: VideoTrack? = null
        val enumerator = CameraEnumeratorWithTorch(false)
        // Any side other than "environment" selects a front-facing camera.
        val isFront = cameraSide != "environment"
        val cameraName = enumerator.deviceNames.firstOrNull {
            if (isFront) {
                enumerator.isFrontFacing(it)
            } else {
                enumerator.isBackFacing(it)
            }
        } ?: enumerator.deviceNames.firstOrNull()
        if (cameraName != null) {
            cam1Capturer = enumerator.createCapturer(cameraName, this) as CameraCapturerWithTorch
            cam1Capturer?.let {
                val helper = SurfaceTextureHelper.create(Thread.currentThread().name, EglUtils.getRootEglBaseContext())
                surfaceTextureHelper = helper
                try {
                    it.initialize(helper, App.app, videoSource.capturerObserver)
                    // An unrecognised resolution value falls back to HD.
                    val quality = Quality.fromInt(resolution) ?: Quality.HD
                    it.startCapture(quality.bigSide, quality.smallSide, 30)
                    videoTrack = WebRtcClient.peerConnectionFactory.createVideoTrack(UUID.randomUUID().toString(), videoSource)
                } catch (e: java.lang.Exception) {
                    e.localizedMessage?.let { message -> Log.d("crash", message) }
                }
            }
        }
        val audioTrack = WebRtcClient.peerConnectionFactory.createAudioTrack(UUID.randomUUID().toString(), audioSource)
        audioTrack.setEnabled(true)
        localStream = WebRtcClient.peerConnectionFactory.createLocalMediaStream(UUID.randomUUID().toString()).apply {
            videoTrack?.let { addTrack(it) }
            addTrack(audioTrack)
        }
        return localStream!!
    }

    fun createStream(cameraSide: String, resolution: Int, isTorchOn: Boolean): MediaStream {
        // The format change is skipped while the torch is on. It reaches only the Camera1
        // capturer.
        if (resolution != lastQuality && !isTorchOn) {
            val asSize = (Quality.fromInt(resolution) ?: Quality.HD).asSize
            cam1Capturer?.changeCaptureFormat(asSize.height, asSize.width, 30)
            lastQuality = resolution
        }
        // When stop_stream is set, the whole pipeline, including the clients map, is torn down and
        // rebuilt on every call.
        if (stopStream) {
            stopCamera()
        } else {
            // Otherwise an existing stream is returned as is, so cameraSide and the source choice
            // are ignored until stopCamera runs.
            localStream?.let { return it }
        }
        if (UsbCameraEnumerator.isUsbEnabled) {
            // A null result from the USB path falls through to Camera1.
            createUsbStream(resolution)?.let { return it }
        }
        return createCamera1Stream(cameraSide, resolution)
    }

    fun disconnectAll() {
        // Works on a snapshot of the values, so the map can change while the clients are being
        // closed.
        clients.values.toList().forEach { it.closeAndDispose() }
    }

    internal fun stopCamera() {
        // Entries are dropped from the map without closing their clients.
        clients.clear()
        localStream?.dispose()
        localStream = null

        // Each capturer is stopped before it is disposed.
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

    override fun onCameraFreezed(error: String) {
        Log.wtf("WRC", error)
        // Restarts a frozen capturer. USB restarts at a fixed 1080p. Camera1 restarts at
        // lastQuality with a 16:9 width, for example 720 gives 1280x720.
        usbCapturer?.let {
            it.stopCapture()
            it.startCapture(1920, 1080, 30)
        }
        cam1Capturer?.let {
            it.stopCapture()
            it.startCapture(lastQuality* 16/9, lastQuality, 30)
        }
    }

    override fun onCameraOpening(cameraName: String) {}
    override fun onCameraClosed() {}
    override fun onFirstFrameAvailable() {}
    override fun onCameraDisconnected() {}

    private fun onWillConnect() {
        // The microphone is switched to WebRTC synchronously, while the activity is notified later
        // on the main thread.
        MicrophoneProvider.switchToWebRtc()
        CoroutineScope(Dispatchers.Main).launch {
            CameraModeActivity.instance?.get()?.onViewerConnection()
        }
    }

    internal fun onDisconnectedAll() {
        CoroutineScope(Dispatchers.Main).launch {
            stopCamera()
            // The scheduler check waits 100 ms after teardown.
            delay(100)
            // FaceScheduler is tried only if MotionScheduler returns false. If either returns
            // true, the camera API is force stopped.
            if (MotionScheduler.schedule(App.app) || FaceScheduler.schedule(App.app)) {
                CameraApi.forceStop()
            } else {
                CameraApi.restore()
            }
            CameraModeActivity.instance?.get()?.onAllDisconnected()
        }
    }

    fun disposeCamera() {
        // Teardown runs asynchronously on the main thread, so the resources may still exist when
        // this call returns.
        CoroutineScope(Dispatchers.Main).launch {
            stopCamera()
        }
    }

    fun changeResolution(resolution: Int) {
        // Unlike createStream, this applies even with the torch on and always records lastQuality.
        val quality = Quality.fromInt(resolution) ?: Quality.HD
        cam1Capturer?.changeCaptureFormat(quality.bigSide, quality.smallSide, 30)
        lastQuality = resolution
    }
}
