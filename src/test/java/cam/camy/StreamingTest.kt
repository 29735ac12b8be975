/*
 * Checks the camera side of streaming. The Viewer inner class plays the watching phone with a real
 * WebRTC peer connection, exchanging offer, answer and candidates through a Firestore document
 * under the anonymous user's id. ViewersConnectionsManager1 (Camera1) and
 * ViewersConnectionsManager2 (Camera2) answer that offer, open capturers and act on commands from
 * the data channel. Cameras come from Robolectric shadows: a Camera1 back camera is added in
 * setUp, and Camera2 cameras through addCamera2. The managers are app-wide, so tearDown disposes
 * their cameras and resets shared flags. Private fields of capturers and sessions are read by
 * reflection through field, and anything asynchronous is polled with waitFor.
 */
package cam.camy

import android.app.AlarmManager
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.util.Range
import android.util.Size
import cam.camy.viewersconnections.ViewersConnectionsManager2
import android.os.Looper
import androidx.preference.PreferenceManager
import cam.camy.ph.PhUtils
import cam.camy.viewersconnections.ViewersConnectionsManager1
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.CameraCapturerWithTorch
import org.webrtc.CameraOrientationListener
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

@RunWith(RobolectricTestRunner::class)
class StreamingTest {
    /**
     * Set in setUp. Signalling documents live under u/<uid>/c.
     */
    private lateinit var uid: String

    @Before
    fun setUp() {
        App.app = RuntimeEnvironment.getApplication()
        PhUtils.initialize(App.app)
        // Signing out first means each case signs in afresh before reading its user id.
        FirebaseAuth.getInstance().signOut()
        // .result is read directly, so the sign-in task has to be complete when it returns.
        uid = FirebaseAuth.getInstance().signInAnonymously().result.user.uid
        // useCam2 is a shared switch. It starts false, and the cases that stream through Camera2
        // set it true.
        useCam2 = false
        // Camera1 id 0: a back camera with a 90 degree sensor orientation. The rotation checks
        // below rely on this.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    }

    @After
    fun tearDown() {
        ViewersConnectionsManager1.disconnectAll()
        // The managers are app-wide: the next case starts with no camera open.
        ViewersConnectionsManager1.disposeCamera()
        ViewersConnectionsManager2.disposeCamera()
        // Restored to true for the next case.
        ViewersConnectionsManager2.isFrontMini = true
        // Reset, because theCamera1PictureRotationFollowsTheTiltAndTheOverride turns it on.
        CameraOrientationListener.setFuckOrientation(false)
        // Runs whatever the disposals posted before the next case starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * In the document u/<uid>/c/<viewer>, the viewer writes its offer under o and reads the answer
     * from a. The viewer's candidates go to the vi subcollection and the other side's are read
     * from ci.
     */
    private fun signalling(viewer: String) =
        FirebaseFirestore.getInstance().collection("u").document(uid).collection("c").document(viewer)

    /**
     * Unlike a plain idle, idleFor moves the looper clock 50 ms per step, so delayed posts fall
     * due as real time passes. The default wait is 10 s.
     */
    private fun waitFor(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** The watching phone: offers to receive, sends commands on its data channel, signals through the document. */
    private inner class Viewer(val doc: DocumentReference) : PeerConnection.Observer {
        val pc = WebRtcClient.peerConnectionFactory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)!!
        /**
         * The viewer creates the data channel before its offer, so the offer carries it.
         */
        val channel: DataChannel = pc.createDataChannel("commands", DataChannel.Init())
        /**
         * Written on WebRTC's thread and read by the test, so both sides lock on it.
         */
        val received = mutableListOf<String>()
        /**
         * Candidates that arrive before the answer wait here.
         */
        private val candidates = mutableListOf<IceCandidate>()
        var stream: MediaStream? = null
        /**
         * Volatile because WebRTC's callback thread sets it while the test thread polls it.
         */
        @Volatile var state = PeerConnection.PeerConnectionState.NEW

        init {
            channel.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}
                override fun onStateChange() {}
                override fun onMessage(buffer: DataChannel.Buffer) {
                    // Copies the buffer's remaining bytes and decodes them with the default
                    // charset.
                    synchronized(received) { received += String(ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }) }
                }
            })
            // Asking to receive both makes the offer carry video and audio sections, though the
            // viewer sends no media.
            val constraints = MediaConstraints().apply {
                mandatory += MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
                mandatory += MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
            }
            // On success, the offer becomes the local description and its SDP is stored as o. set
            // replaces anything already in the document.
            pc.createOffer(sdp { offer -> pc.setLocalDescription(sdp {}, offer); doc.set(mapOf("o" to offer.description)) }, constraints)
            doc.addSnapshotListener { snapshot, _ ->
                val answer = snapshot?.getString("a")
                // The remoteDescription check applies the answer once; later snapshots of the
                // document change nothing.
                if (answer != null && pc.remoteDescription == null) {
                    pc.setRemoteDescription(sdp {}, SessionDescription(SessionDescription.Type.ANSWER, answer))
                    // Candidates queued before the answer are added now.
                    addCandidates()
                }
            }
            doc.collection("ci").addSnapshotListener { snapshot, _ ->
                snapshot?.documentChanges?.forEach {
                    val d = it.document
                    // Each change in ci becomes an IceCandidate built from its m, i and c fields.
                    candidates += IceCandidate(d.getString("m"), d.getLong("i")!!.toInt(), d.getString("c"))
                }
                // Adds them only if the answer is already set; otherwise they stay queued.
                addCandidates()
            }
        }

        /** The camera's candidates are added once its answer is set. */
        private fun addCandidates() {
            if (pc.remoteDescription == null) return
            candidates.forEach { pc.addIceCandidate(it) }
            // Cleared so that a later call does not add them again.
            candidates.clear()
        }

        /**
         * send returns false when the channel is not open, which fails the test at once.
         */
        fun send(command: String) = assertTrue(channel.send(DataChannel.Buffer(ByteBuffer.wrap(command.toByteArray()), false)))

        /**
         * onCreated runs inside mainThread. Any create or set failure throws AssertionError from
         * the callback.
         */
        private fun sdp(onCreated: (SessionDescription) -> Unit) = object : SdpObserver {
            override fun onCreateSuccess(sd: SessionDescription) = mainThread { onCreated(sd) }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) = throw AssertionError(error)
            override fun onSetFailure(error: String?) = throw AssertionError(error)
        }

        /**
         * Each local candidate becomes its own document in vi, holding c, m and i.
         */
        override fun onIceCandidate(candidate: IceCandidate) = mainThread {
            doc.collection("vi").add(mapOf("c" to candidate.sdp, "m" to candidate.sdpMid, "i" to candidate.sdpMLineIndex))
        }
        /**
         * Only the state is kept; the test polls it for CONNECTED.
         */
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) { state = newState }
        override fun onAddStream(stream: MediaStream) { this.stream = stream }
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    /** A field of the object or of a class it extends. */
    private fun field(owner: Any?, name: String): Any? {
        var type: Class<*> = owner!!.javaClass
        while (type.declaredFields.none { it.name == name }) type = type.superclass
        return type.getDeclaredField(name).apply { isAccessible = true }.get(owner)
    }

    /** A Camera2 camera with the given output sizes. */
    private fun addCamera2(id: String, facing: Int, vararg sizes: Size): CameraCharacteristics {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .apply { sizes.forEach { addOutputSize(it) } }.build())
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
            set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf(0))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        }
        // Registered under id with the shadow CameraManager, so Camera2 code finds the camera
        // there.
        shadowOf(App.app.getSystemService(CameraManager::class.java)).addCamera(id, c)
        return c
    }

    private val sizes = arrayOf(Size(1280, 720), Size(640, 360), Size(320, 240))

    /** Waits for the capturers' sessions to be running: one that is still opening can't be stopped. */
    private fun started(vararg capturers: Any?) = waitFor { capturers.all { field(it, "currentSession") != null } }

    private fun addBackAndFront() {
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, *sizes)
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, *sizes)
    }


    /**
     * Reads the flash mode from the Camera1 session's camera parameters.
     */
    private fun torchOf(capturer: CameraCapturerWithTorch) = (field(field(capturer, "cameraSession"), "camera") as Camera).parameters.flashMode

    @Test
    fun viewerOfferIsAnsweredConnectsTakesTorchCommandAndClosing() {
        val doc = signalling("viewer1")
        val viewer = Viewer(doc)
        // Waits until the offer is in the document before the connection request is sent.
        assertTrue(waitFor { doc.get().result.getString("o") != null })

        // v names the viewer, which matches the signalling document used above.
        ViewersConnectionsManager1.onNewConnection(JSONObject(mapOf("v" to "viewer1", "h" to 480, "s" to "environment")))

        assertTrue(waitFor { viewer.state == PeerConnection.PeerConnectionState.CONNECTED })
        val answer = viewer.pc.remoteDescription.description
        // The answer has to send video only, with VP8. The answer text is the failure message.
        assertTrue(answer, answer.contains("m=video") && answer.contains("a=sendonly") && answer.contains("VP8/90000"))
        assertEquals(1, viewer.stream!!.videoTracks.size)
        assertTrue(ViewersConnectionsManager1.hasActiveConnections)
        // The camera tells its state once the channel is open.
        assertTrue(waitFor { synchronized(viewer.received) { viewer.received.isNotEmpty() } })
        // The first message is the camera's state, with the torch off.
        assertEquals(false, JSONObject(viewer.received[0]).getBoolean("torch"))

        // A preview frame of the camera reaches the viewer's track, turned by the sensor orientation.
        val capturer = ViewersConnectionsManager1.cam1Capturer!!
        // The sink records each frame's rotated size.
        val frames = mutableListOf<String>()
        viewer.stream!!.videoTracks[0].addSink { synchronized(frames) { frames += "${it.rotatedWidth}x${it.rotatedHeight}" } }
        val camera = field(field(capturer, "cameraSession"), "camera") as Camera
        val size = camera.parameters.previewSize
        // A Camera1 preview buffer takes width*height*3/2 bytes. With the 90 degree sensor the
        // frame arrives turned, so width and height swap: a 640x480 preview would reach the sink
        // as 480x640.
        shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2))
        assertTrue(waitFor { synchronized(frames) { frames == listOf("${size.height}x${size.width}") } })

        viewer.send("""{"torch":true}""")
        // The command reaches the Camera1 parameters as torch flash mode.
        assertTrue(waitFor { torchOf(capturer) == Camera.Parameters.FLASH_MODE_TORCH })

        // With the last viewer gone the saved motion schedule is armed again.
        PreferenceManager.getDefaultSharedPreferences(App.app).edit().putInt("startHour", 1).putInt("startMinute", 0)
            .putInt("stopHour", 1).putInt("stopMinute", 30).commit()
        // Closing the viewer's peer connection is how the last viewer leaves.
        viewer.pc.close()
        // Once the viewer is gone, the connection is dropped and cam1Capturer goes back to null.
        assertTrue(waitFor { !ViewersConnectionsManager1.hasActiveConnections && ViewersConnectionsManager1.cam1Capturer == null })
        // The signalling document is deleted.
        assertFalse(doc.get().result.exists())
        // Two alarms follow from the start and stop times saved just before.
        assertTrue(waitFor { shadowOf(App.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size == 2 })
    }

    @Test
    fun withCam2BothCamerasStreamAndZoomAndTorchReachTheMainCamera() {
        useCam2 = true
        addBackAndFront()
        val viewer = Viewer(signalling("viewer2"))
        assertTrue(waitFor { signalling("viewer2").get().result.getString("o") != null })

        ViewersConnectionsManager2.onNewConnection(JSONObject(mapOf("v" to "viewer2", "h" to 360, "s" to "B")))

        assertTrue(waitFor { viewer.state == PeerConnection.PeerConnectionState.CONNECTED })
        // The back camera's capturer is cam1; a second capturer exists besides it.
        val back = ViewersConnectionsManager2.cam1Capturer!!
        assertTrue(ViewersConnectionsManager2.cam2Capturer != null)
        assertTrue(waitFor { synchronized(viewer.received) { viewer.received.isNotEmpty() } })
        viewer.send("""{"zoom":2.0,"torch":true}""")
        // A second message follows the command.
        assertTrue(waitFor { synchronized(viewer.received) { viewer.received.size == 2 } })
        // maxZoom reports the 4x maximum digital zoom set in addCamera2.
        assertEquals(4, JSONObject(viewer.received[1]).getInt("maxZoom"))
        val request = field(field(back, "cameraSession"), "globalCaptureRequestBuilder") as CaptureRequest.Builder
        // Zoom 2 on the 4000x3000 active array keeps the centred half: 2000x1500, from (1000, 750)
        // to (3000, 2250).
        assertEquals(Rect(1000, 750, 3000, 2250), request.get(CaptureRequest.SCALER_CROP_REGION))
        // The torch lands on the same request builder as the zoom.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, request.get(CaptureRequest.FLASH_MODE))
        ViewersConnectionsManager2.disconnectAll()
        assertTrue(waitFor { !ViewersConnectionsManager2.hasActiveConnections })
    }

    @Test
    fun aViewerThatNeverOffersIsDroppedAfterTenSeconds() {
        // A request with no offer in its document.
        ViewersConnectionsManager1.onNewConnection(JSONObject(mapOf("v" to "ghost", "h" to 720, "s" to "user")))
        assertTrue(ViewersConnectionsManager1.hasActiveConnections)
        // java.util.Timer runs on the wall clock, so this waits the real 10 s.
        Thread.sleep(9_000)
        // Still connected after 9 s.
        assertTrue(ViewersConnectionsManager1.hasActiveConnections)
        // Gone within the next 5 s.
        assertTrue(waitFor(5) { !ViewersConnectionsManager1.hasActiveConnections })
    }

    @Test
    fun theLastViewerLeavingFreesTheCamera1SourceAndItsThread() {
        val stream = ViewersConnectionsManager1.createStream("environment", 480, false)
        // The source and the surface helper's thread are kept now, because the manager clears
        // cam1Capturer when the last viewer leaves.
        val source = field(stream.videoTracks[0], "source") as VideoSource
        val thread = field(field(ViewersConnectionsManager1.cam1Capturer, "surfaceHelper"), "thread") as Thread
        ViewersConnectionsManager1.onDisconnectedAll()
        assertTrue(waitFor { ViewersConnectionsManager1.cam1Capturer == null })
        // WebRTC's disposed VideoSource throws IllegalStateException from state().
        assertThrows(IllegalStateException::class.java) { source.state() }
        // The camera thread has to end within 2 s.
        assertTrue(waitFor(2) { !thread.isAlive })
    }

    /** A device's camera hands out a copy of its parameters, which only setParameters takes back. */
    @Implements(Camera::class)
    class CopiedParametersCamera : ShadowCamera() {
        @Implementation
        override fun getParameters(): Camera.Parameters {
            // Flattening and unflattening into a new Parameters gives a copy, so changes reach the
            // camera only through setParameters. The rotation checks then see only what was
            // actually set.
            val flat = super.getParameters().flatten()
            return ReflectionHelpers.callConstructor(Camera.Parameters::class.java, ClassParameter.from(Camera::class.java, null))
                .apply { unflatten(flat) }
        }
    }

    @Test
    @Config(shadows = [CopiedParametersCamera::class])
    fun theCamera1PictureRotationFollowsTheTiltAndTheOverride() {
        ViewersConnectionsManager1.createStream("environment", 480, false)
        val session = field(ViewersConnectionsManager1.cam1Capturer, "cameraSession")
        val camera = field(session, "camera") as Camera
        // Held on its side: with the back sensor's 90 degrees the picture turns to 0.
        (field(session, "orientationListener") as SensorEventListener).onSensorChanged(
            SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), floatArrayOf(9.8f, 0f, 0f)).build())
        // Gravity along x means the phone lies on its side.
        assertEquals("0", camera.parameters.get("rotation"))
        // With the override on, rotation reads 90 whatever the tilt. Turning it off gives back the
        // tilt-based 0, and each change reaches the camera through setParameters.
        CameraOrientationListener.setFuckOrientation(true)
        assertEquals("90", camera.parameters.get("rotation"))
        CameraOrientationListener.setFuckOrientation(false)
        assertEquals("0", camera.parameters.get("rotation"))
    }

    @Test
    fun camera2TeardownStopsTheCapturersBeforeFreeingTheirSources() {
        addBackAndFront()
        ViewersConnectionsManager2.createStream("environment", 360, false)
        // Both sessions must be running before teardown, or they could not be stopped.
        assertTrue(started(ViewersConnectionsManager2.cam1Capturer, ViewersConnectionsManager2.cam2Capturer))
        val crashes = mutableListOf<Throwable>()
        // Exceptions on any thread are collected instead of crashing. A crash on a camera thread
        // during teardown then fails the assertion below.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            // As the USB switch tears the built-in cameras down.
            ViewersConnectionsManager2.disposeCamera()
            // Runs the main-thread part of the teardown while the collecting handler is still in
            // place.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // The previous handler is restored even if teardown throws.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun aCamera2WithNoFrameRateFailsWithoutOpening() {
        // The returned characteristics get an empty fps range array in place of the 15 to 30
        // range.
        shadowOf(addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, *sizes))
            .set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, emptyArray<Range<Int>>())
        ViewersConnectionsManager2.createStream("environment", 360, false)
        // The camera thread lives on: nothing dereferences the missing format.
        val alive = CountDownLatch(1)
        (field(ViewersConnectionsManager2.cam1Capturer, "surfaceHelper") as SurfaceTextureHelper).handler.post { alive.countDown() }
        // A task posted to the camera thread runs within 5 s only if the thread survived the
        // failed open.
        assertTrue(alive.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun aNewQualityAfterTheSwapGoesToTheFrontCameraNowMain() {
        addBackAndFront()
        ViewersConnectionsManager2.createStream("environment", 360, false)
        val back = ViewersConnectionsManager2.cam1Capturer
        val front = ViewersConnectionsManager2.cam2Capturer
        assertTrue(started(back, front))
        // After this swap, the front capturer is the main one.
        ViewersConnectionsManager2.switchStreamsQuality("F")
        assertTrue(started(back, front))
        // Asking for 720 again after the swap resizes both capturers.
        ViewersConnectionsManager2.createStream("environment", 720, false)
        // The front, now main, gets 1280x720.
        assertEquals(listOf(1280, 720), listOf(field(front, "width"), field(front, "height")))
        // The back gets the smaller 427x240.
        assertEquals(listOf(427, 240), listOf(field(back, "width"), field(back, "height")))
    }

    @Test
    fun aFrozenBuiltInCamera2IsRestartedByTheManager() {
        addBackAndFront()
        ViewersConnectionsManager2.createStream("environment", 360, false)
        val back = ViewersConnectionsManager2.cam1Capturer
        assertTrue(started(back, ViewersConnectionsManager2.cam2Capturer))
        // The session from before the freeze is kept, to tell a restart apart from the same
        // session.
        val frozen = field(back, "currentSession")
        // The capturer reports a freeze to the handler it was made with.
        (field(back, "eventsHandler") as CameraVideoCapturer.CameraEventsHandler).onCameraFreezed("Camera failure.")
        // A new, non-null session shows the manager restarted the capturer.
        assertTrue(waitFor { field(back, "currentSession").let { it != null && it !== frozen } })
    }

    @Test
    fun aPhoneWithOnlyAFrontCameraOpensItOnce() {
        addCamera2("0", CameraCharacteristics.LENS_FACING_FRONT, *sizes)
        // A phone with one front camera gets a one-item result from createStream.
        assertEquals(1, ViewersConnectionsManager2.createStream("user", 360, false).size)
        // No second capturer is made.
        assertNull(ViewersConnectionsManager2.cam2Capturer)
    }

    @Test
    fun aRepeatedViewerRequestKeepsTheNewConnectionWhenTheOldOneTimesOut() {
        useCam2 = true
        addBackAndFront()
        val doc = signalling("viewer3")
        // The first request's offer comes from a viewer that never reads this document's answer.
        Viewer(signalling("spare"))
        // The spare viewer's offer is copied into viewer3's document, so the camera answers an
        // offer whose peer never reads that answer.
        assertTrue(waitFor { signalling("spare").get().result.getString("o") != null })
        doc.set(mapOf("o" to signalling("spare").get().result.getString("o")))
        val request = JSONObject(mapOf("v" to "viewer3", "h" to 360, "s" to "B"))
        // The first request is made with this offer.
        ViewersConnectionsManager2.onNewConnection(request)
        assertTrue(waitFor { doc.get().result.getString("a") != null })
        // The viewer tries again on a fresh document and connects.
        doc.delete()
        // A new Viewer on the same path writes a fresh offer.
        val viewer = Viewer(doc)
        assertTrue(waitFor { doc.get().result.getString("o") != null })
        // The same request again, for the new offer.
        ViewersConnectionsManager2.onNewConnection(request)
        assertTrue(waitFor { viewer.state == PeerConnection.PeerConnectionState.CONNECTED })
        // The first request times out 10 s after it came and removes the document; the viewer stays.
        assertTrue(waitFor(15) { !doc.get().result.exists() })
        // The old request's timeout has run by now. The new connection and its capturer must still
        // be there.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ViewersConnectionsManager2.hasActiveConnections && ViewersConnectionsManager2.cam1Capturer != null)
        // Disconnects so tearDown starts with no viewers.
        ViewersConnectionsManager2.disconnectAll()
    }
}
