/*
 * Drives the app's Flutter method channels from the Dart side of MainActivity's engine and checks
 * each plugin's answers and side effects. The plugins covered are sharing, media listing and
 * deletion, file metadata, audio routing, the advertising id, the microphone noise stream, the
 * PhWrapper pigeon calls and the start screens. A success comes back as a one-element list, an
 * error as a three-element list and an unimplemented method as null. JUnit makes a new instance
 * for each test, so the lazy activity and its engine are built once per test, after PhUtils has
 * been initialized in the setup step.
 */
package cam.camy

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.WindowManager
import org.robolectric.RuntimeEnvironment
import cam.camy.noise.NoiseDetectorService
import cam.camy.ph.PhUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.webrtc.Camera2SessionWithTorch
import unnamed.VisionMode
import java.io.File
import java.util.UUID
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val dart by lazy { activity.flutterEngine.dartExecutor }

    @Before
    fun premiumHelper() = PhUtils.initialize(app)

    @Test
    fun sharesAFileThroughTheFileProvider() {
        // The file sits under filesDir, and the share only works if the file provider exposes that
        // directory as a content uri.
        val file = File(app.filesDir, "clip.mp4").apply { writeText("clip") }
        // localFile answers null and starts a chooser that wraps an intent carrying the file's
        // content uri as its stream extra.
        assertEquals(listOf(null), dart.call("dimon_share_plugin", "localFile", mapOf("path" to file.path, "mime" to "video/mp4")))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("cam.camy.fileprovider", uri.authority)
        // Reading through the content resolver shows that the shared uri resolves back to the same
        // file.
        assertEquals("clip", app.contentResolver.openInputStream(uri)!!.reader().readText())
        // Without a path, the call answers an error.
        assertEquals(3, dart.call("dimon_share_plugin", "localFile", mapOf("mime" to "video/mp4"))!!.size)
    }

    /**
     * Native graphics mode makes Bitmap encode and decode real JPEG bytes, which the thumbnail of
     * item 8 needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun listsCopiesAndDeletesMedia() {
        Robolectric.setupContentProvider(Media::class.java, "media")
        @Suppress("UNCHECKED_CAST")
        val files = dart.call("dimon_share_plugin", "getLocalFiles")!![0] as List<Map<String, Any>>
        // Of the four rows, only the video and the image are listed, each under the uri of its own
        // kind. The row with no mime type and the audio row are dropped.
        assertEquals(listOf("content://media/external/video/media/7", "content://media/external/images/media/8"), files.map { it["uri"] })
        // Row values fill the caller's projection by position, so w reads 640 only while the
        // plugin's projection keeps that column order.
        assertEquals(640, files[0]["w"])
        val path = dart.call("dimon_share_plugin", "getFile", mapOf("uri" to files[0]["uri"], "isVideo" to true))!![0] as String
        assertTrue(path.endsWith(".mp4"))
        // getFile copies the content into a local file with a video extension, and its text is
        // what openFile wrote for item 7.
        assertEquals("frames", File(path).readText())
        assertEquals(listOf(null), dart.call("dimon_share_plugin", "delete", listOf(files[1]["uri"])))
        assertEquals(listOf("content://media/external/images/media/8"), Media.deleted)
        // getThumb takes the bare uri string. openFile serves a real 32 by 24 JPEG for item 8, so
        // a non-empty thumbnail file comes back.
        val thumb = dart.call("dimon_share_plugin", "getThumb", files[1]["uri"])!![0] as String
        assertTrue(File(thumb).length() > 0)
        // A map in place of the uri string answers an error.
        assertEquals(3, dart.call("dimon_share_plugin", "getThumb", mapOf("uri" to "x"))!!.size)
        // Every query and file read made by the plugin so far ran off the main thread.
        assertEquals(emptyList<String>(), Media.onMainThread)
    }

    /**
     * A media provider with four fixed rows that writes file contents on demand. It keeps
     * deletions and main-thread access in its companion, so the test can read them after the
     * plugin calls.
     */
    class Media : ContentProvider() {
        companion object {
            val deleted = mutableListOf<String>()
            /** Queries and reads made on the main thread, where a whole library would freeze the screen. */
            val onMainThread = mutableListOf<String>()
        }

        /**
         * Only calls made on the main looper are recorded, so calls from any background thread
         * leave no trace.
         */
        private fun reached(uri: Uri) { if (Looper.myLooper() == Looper.getMainLooper()) onMainThread += uri.toString() }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(projection).apply {
                reached(uri)
                addRow(arrayOf(7L, 1700000000, "video/mp4", 640, 480))
                addRow(arrayOf(8L, 1700000001, "image/jpeg", 320, 240))
                // A row with no mime type, which the listing leaves out.
                addRow(arrayOf(9L, 1700000002, null, 0, 0))
                addRow(arrayOf(10L, 1700000003, "audio/mpeg", 0, 0))
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            reached(uri)
            val file = File(context!!.cacheDir, uri.lastPathSegment!!)
            // Only item 8 gets image bytes, and any other id gets the text frames.
            if (uri.lastPathSegment == "8") file.outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            else file.writeText("frames")
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * Reports one row deleted and records the uri it was asked to delete.
         */
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 1.also { deleted += uri.toString() }
        override fun getType(uri: Uri): String? = if (uri.lastPathSegment == "8") "image/jpeg" else null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun fileManagerAnswersTheNotchAndEachMissingThumbnail() {
        // With no display cutout reported, the notch size is 0.
        assertEquals(listOf(0), dart.call("file_manager_plugin", "get_notch_size"))
        val notVideo = File(app.filesDir, "clip.mp4").apply { writeText("no video") }
        // The calls are made twice, so a repeat call for the same unreadable video must answer the
        // same way.
        for (i in 1..2) {
            assertEquals("no_thumbnail", dart.call("file_manager_plugin", "metadata", notVideo.path)!![0])
            // motion_detector spells the marker with a space, while file_manager_plugin uses an
            // underscore.
            assertEquals("no thumbnail", dart.call("motion_detector", "metadata", notVideo.path)!![0])
        }
    }

    @Test
    fun audioManagerSetsUpAndEndsACall() {
        val audio = app.getSystemService(AudioManager::class.java)
        // start switches the audio mode to in-communication.
        assertEquals(listOf(null), dart.call("dimon_audio_manager_plugin", "start"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(listOf(null), dart.call("dimon_audio_manager_plugin", "stop"))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // The mode is set to in-call first, so the move back to normal can only come from
        // setNormalStream.
        audio.mode = AudioManager.MODE_IN_CALL
        assertEquals(listOf(null), dart.call("dimon_audio_manager_plugin", "setNormalStream"))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(listOf(null), dart.call("dimon_audio_manager_plugin", "boost"))
        // boost raises the music stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(listOf(false), dart.call("dimon_audio_manager_plugin", "isHeadset"))
        assertEquals(listOf(null), dart.call("dimon_audio_manager_plugin", "keepScreen", true))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // A flag that is not a boolean answers an error.
        assertEquals(3, dart.call("dimon_audio_manager_plugin", "keepScreen", "yes")!!.size)
        // mute is not implemented on this channel.
        assertNull(dart.call("dimon_audio_manager_plugin", "mute"))
    }

    @Test
    fun advertisingIdAnswersTheSameIdEachTime() {
        val id = dart.call("advertising_id", "getAdvertisingId")!!.single() as String
        // Parsing the id and printing it back checks that it is a UUID in canonical lowercase
        // form.
        assertEquals(id, UUID.fromString(id).toString())
        // A second call returns the same id.
        assertEquals(listOf(id), dart.call("advertising_id", "getAdvertisingId"))
        // getIdfa is not implemented here.
        assertNull(dart.call("advertising_id", "getIdfa"))
    }

    @Test
    fun noiseDetectorStreamsLevelsFromTheMicrophone() {
        // The microphone here blocks 20 ms on each read and fills the buffer with a sine of
        // amplitude 16000. The level range checked below follows from this fixed input.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until size) a[off + i] = (16000 * sin(i / 5.0)).toInt().toShort()
                return size
            }
        })
        val events = mutableListOf<Any?>()
        // The list is shared between the listener callback and the polling loop, so every access
        // to it locks it.
        dart.dartListen("noise_detector/stream") { m, _ -> synchronized(events) { events += m } }
        assertEquals(listOf(null), dart.call("noise_detector", "bounds", mapOf("lb" to 30, "ub" to 90.0, "t" to 0.5)))
        // Leaving out ub and t answers an error.
        assertEquals(3, dart.call("noise_detector", "bounds", mapOf("lb" to 30))!!.size)
        // The test subscribes to the event stream before start, so the first level is not missed.
        dart.call("noise_detector/stream", "listen")
        assertEquals(listOf(null), dart.call("noise_detector", "start"))
        // start only requests the service. Robolectric does not run started services, so the test
        // builds the service from the captured intent and drives create and startCommand itself.
        val controller = Robolectric.buildService(NoiseDetectorService::class.java, shadowOf(app).nextStartedService)
        val service = controller.create().startCommand(0, 1).get()
        // The service runs in the foreground with ic_notif as its notification's small icon.
        assertEquals(R.drawable.ic_notif, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds, idling the main looper on each round so that posted events
        // reach the listener.
        while (synchronized(events) { events.isEmpty() } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val event = synchronized(events) { events.first() } as List<*>
        val level = (event[0] as Map<*, *>)["level"] as Double
        // The level is the assertion message, so a failure shows the value that was read.
        assertTrue("$level", level > 0.7 && level < 0.9)
        assertEquals(true, (event[0] as Map<*, *>)["noise"])
        assertEquals(listOf(null), dart.call("noise_detector", "stop"))
        // stop sends the service a PAUSE action rather than stopping it.
        assertEquals("cam.camy.NoiseDetectorService.PAUSE", shadowOf(app).nextStartedService.action)
        controller.destroy()
    }

    @Test
    fun phWrapperAnswersEachMethodThroughPhUtils() {
        // Calls a pigeon channel directly and needs the reply to arrive inside dartCall. If no
        // reply arrives, the string marker is not a list and the cast fails.
        fun ph(method: String, vararg args: Any?): List<*>? {
            var answer: Any? = "none"
            dart.dartCall("dev.flutter.pigeon.baby_monitor.PhWrapper.$method", args.toList()) { answer = it }
            return answer as List<*>?
        }
        assertEquals(listOf(false), ph("hasActivePurchase"))
        assertEquals(listOf(false), ph("isConsentAvailable"))
        // Answers true here, the same as the default that was passed in.
        assertEquals(listOf(true), ph("getRemoteConfigBoolean", "show_onboarding", true))
        for (m in listOf("showInterstitialAd", "showPrivacyPolicy", "sendEmail", "shareMyApp", "ignoreNextAppStart",
                "skipNextActivityInterstitial", "skipNextFragmentInterstitial", "skipNextTransitionInterstitial",
                "goToSettings", "showRewardedAd")) {
            // Each of these methods answers null without an error, and m names the method that
            // failed.
            assertEquals(m, listOf(null), ph(m))
        }
        assertEquals(listOf(null), ph("showPremiumOffering", "from_settings"))
        assertEquals(listOf(null), ph("sendEvent", "camera_started"))
        // Night vision mode sets the torch session's night flag.
        assertEquals(listOf(null), ph("setVisionMode", VisionMode.NIGHT))
        assertTrue(Camera2SessionWithTorch.nightModeEnabled)
        assertEquals(listOf(null), ph("onHappyMoment", 1700000000000L))
        for (m in listOf("showTermsAndConditions", "showConsentDialog", "showRateDialog")) assertEquals(m, listOf(null), ph(m))
        // Without its argument, showPremiumOffering answers null, meaning not implemented, and so
        // does showBanner below.
        assertNull(ph("showPremiumOffering"))
        assertNull(ph("showBanner"))
    }

    @Test
    fun startScreensAnswerStartAndSendEvents() {
        val events = mutableListOf<Any?>()
        // Collects the events sent on the sabaka stream.
        dart.dartListen("sabaka") { m, _ -> events += m }
        dart.call("sabaka", "listen")
        var started: Any? = null
        // The answer to start is held back until the start screens finish.
        dart.dartInvoke("start_screens_plugin", "start", null) { started = it }
        val intent = shadowOf(activity).nextStartedActivity
        // start opens StartScreensActivity through an explicit component.
        assertEquals(StartScreensActivity::class.java.name, intent.component!!.className)
        // Robolectric does not launch the activity, so the test builds it from the captured
        // intent.
        val screens = Robolectric.buildActivity(StartScreensActivity::class.java, intent).setup().get()
        screens.next(false) // the camera is chosen
        assertEquals(listOf(mapOf("isCamera" to true)), started)
        // Finishing the screens also sends one done event.
        assertEquals(listOf(listOf("done")), events)
        assertEquals(listOf(null), dart.call("start_screens_plugin", "hide"))
        // hide sends a second done event.
        assertEquals(listOf(listOf("done"), listOf("done")), events)
        // open is not implemented.
        assertNull(dart.call("start_screens_plugin", "open"))
    }
}
