/*
 * Checks the recording path under Robolectric. Frames and audio samples are pushed into
 * MediaRecorderImpl, or straight into the renderers the factory makes. The tests then check the
 * Ogg and WebM files left in the Camy folder and the MediaStore rows recorded by the shadow
 * content resolver. Several cases first write their inputs with the host's ffmpeg, then call
 * CamyVideoFileRendererFactory.onStop or initialize. That work finishes on other threads, so every
 * outcome is polled with waitFor while the main looper is idled. The @Before step installs and
 * initializes the factory before each case. The shadow's noEncoder flag is process-wide, and the
 * one case that sets it clears it again in finally.
 */
package cam.camy

import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.view.Surface
import cam.camy.ph.PhUtils
import java.io.ByteArrayOutputStream
import com.valsaza.webrtc.record.MediaRecorderImpl
import com.valsaza.webrtc.utils.EglUtils
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Native graphics mode lets the SurfaceTexture behind each input surface be built for real. The
 * codec shadow is listed at class level, so it applies to every case here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingTest.InputSurfaceMediaCodec::class])
class RecordingTest {
    /** Robolectric's MediaCodec gives no input surface; this one gives a plain Surface (nothing reads it). */
    @Implements(MediaCodec::class)
    class InputSurfaceMediaCodec : ShadowMediaCodec() {
        /**
         * Because this overrides MediaCodec.createInputSurface, each encoder configured under this
         * class gets a Surface on a new SurfaceTexture, and the renderer can draw into it without
         * a real codec.
         */
        @Implementation
        protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))

        /** A device with no encoder for the type: createEncoderByType throws, as MediaCodec's native setup does. */
        @Implementation
        protected fun native_setup(name: String, nameIsType: Boolean, encoder: Boolean, pid: Int, uid: Int) {
            // While the flag is set, every codec creation fails whatever name or type was asked
            // for. This is how framesAfterAFailedEncoderSetupAreDropped makes an encoder setup
            // fail.
            if (noEncoder) throw IllegalArgumentException("Failed to initialize $name, error 0xfffffffe")
        }

        companion object {
            /**
             * Volatile because the test thread sets it, but it is read on whichever thread creates
             * the codec.
             */
            @Volatile var noEncoder = false
        }
    }

    /** MediaStore below Android 10, where a row names its file in _data. */
    class OldMediaStore : ContentProvider() {
        /**
         * Counts inserts so that each returned row uri ends in a new id: the first insert gives
         * .../1 and the second .../2. Ids are never reused, even after a delete.
         */
        private var rows = 0
        override fun onCreate() = true
        /**
         * The values are not kept. The tests read what was inserted from the shadow resolver's
         * insertStatements.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${++rows}")
        /**
         * Reports one row deleted for any uri, so every delete looks successful to the caller.
         */
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 1
        /**
         * query returns null for every uri, and update reports zero rows changed.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    /**
     * A getter, so each use fetches the current test's application instead of one held from class
     * construction.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun installFactory() {
        // Set before initialize, which runs right after and is given the same application.
        App.app = ctx
        // As FlutterMultidexApplication.onCreate does.
        MediaRecorderImpl.videoFileRendererFactory = CamyVideoFileRendererFactory
        // Runs before each case. leftoverH264RecordingsAreGluedAtStart calls it a second time,
        // after putting files in place.
        CamyVideoFileRendererFactory.initialize(ctx)
    }

    /**
     * Idles the main looper before each check so posted callbacks get to run. A final check after
     * the deadline still counts a condition met during the last sleep. For example, waitFor(10)
     * makes at most about 200 checks, 50 ms apart.
     */
    private fun waitFor(seconds: Int, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }

    /**
     * -y overwrites existing outputs. Output is merged and read to the end, so the process cannot
     * stall on a full pipe. The test fails unless ffmpeg exits with 0 within 60 s.
     */
    private fun ffmpeg(vararg args: String) {
        val p = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args).redirectErrorStream(true).start()
        p.inputStream.readBytes()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0)
    }

    @Test
    fun recordingThroughThePluginWritesBothFilesAndAFailedGlueKeepsThem() {
        // The source comes from the app's shared peer connection factory. Its capturerObserver is
        // where frames are pushed in below.
        val source = WebRtcClient.peerConnectionFactory.createVideoSource(false)
        val track = WebRtcClient.peerConnectionFactory.createVideoTrack("rec", source)
        val recorder = MediaRecorderImpl(track, true, 90)
        // The path names clip1.mp4, but the files checked later are clip1.webm and clip1.ogg in
        // the same folder.
        val out = File(ctx.getExternalFilesDir(null), "Camy/clip1.mp4").apply { parentFile!!.mkdirs() }
        recorder.startRecording(out)
        // AudioSamples format 2 is 16-bit PCM. 960 bytes of mono at 48 kHz are 480 samples, which
        // is 10 ms. Runs of 32 bytes at 40 then 32 at -40 give a square wave with a 32-sample
        // period (1.5 kHz).
        val pcm = ByteArray(960) { (if (it % 64 < 32) 40 else -40).toByte() }
        // Timestamps are in nanoseconds, 33 ms apart (0, 33 000 000, ...), so 200 frames span
        // about 6.6 s. One audio batch goes with each frame, and the 10 ms sleep spreads the calls
        // over real time.
        repeat(200) { i ->
            source.capturerObserver.onFrameCaptured(VideoFrame(JavaI420Buffer.allocate(320, 240), 0, i * 33_000_000L))
            recorder.onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples(2, 1, 48000, pcm))
            Thread.sleep(10)
        }
        recorder.stopRecording(ctx.contentResolver, false, false)

        val webm = File(out.parent, "clip1.webm")
        val ogg = File(out.parent, "clip1.ogg")
        // The Ogg file may still be filling after stopRecording returns, so its size is polled
        // before its first four bytes are checked.
        assertTrue(waitFor(10) { ogg.length() > 0 })
        assertEquals("OggS", String(ogg.readBytes().copyOf(4)))
        // The renderer's VP8 comes from Robolectric's MediaCodec/MediaMuxer shadows, which write no real
        // WebM; ffmpeg refuses it and glueTogether keeps both inputs.
        assertTrue(waitFor(30) { ShadowLog.getLogsForTag("WTF").any { it.msg.contains("clip1.webm") && it.msg.contains("returnCode=1") } })
        // Both inputs survive the failed glue.
        assertTrue(webm.exists() && ogg.exists())
        // Nothing was published, so no MediaStore row was inserted.
        assertTrue(shadowOf(ctx.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun stopGluesPublishesAndWatermarksWhenUnpaid() {
        val dir = File(ctx.getExternalFilesDir(null), "Camy").apply { mkdirs() }
        // A 1 s VP8 test pattern and a 1 s 440 Hz Vorbis tone are written as clip2.webm and
        // clip2.ogg, beside the clip2.mp4 path given to onStop.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-t", "1", "-c:v", "libvpx", File(dir, "clip2.webm").path)
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-c:a", "libvorbis", File(dir, "clip2.ogg").path)

        val resolver = shadowOf(ctx.contentResolver)
        // One stream is registered for each of row uris .../1 and .../2 in the video collection.
        // Whatever is written through openOutputStream for those rows is captured in memory, in
        // insert order.
        val published = List(2) { ByteArrayOutputStream() }
        published.forEachIndexed { i, stream ->
            resolver.registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/${i + 1}"), stream)
        }
        // PhUtils must be initialized before hasActivePurchase is read. The value it returns is
        // what onStop is given.
        PhUtils.initialize(ctx)
        // The path passed in is the mp4 name; the glue reads the webm and ogg beside it.
        CamyVideoFileRendererFactory.onStop(File(dir, "clip2.mp4").path, ctx.contentResolver, PhUtils.hasActivePurchase(), false)

        // The glued copy is published, then the watermarked one replaces it.
        assertTrue(waitFor(60) { resolver.insertStatements.size == 2 && resolver.deleteStatements.size == 1 })
        // Index 0 is the first insert, the glued copy's row.
        assertEquals("Movies/Camy", resolver.insertStatements[0].contentValues.getAsString("relative_path"))
        // The deleted row is .../1, the glued copy that the watermarked one replaces.
        assertEquals("1", resolver.deleteStatements[0].uri.lastPathSegment)
        // First the glued WebM (EBML header), then the watermarked re-encode.
        assertEquals(0x1A45DFA3, java.nio.ByteBuffer.wrap(published[0].toByteArray()).int)
        // Bytes 4 to 8 of an MP4 hold the first box type, ftyp. This shows the second published
        // file is an MP4 re-encode.
        assertEquals("ftyp", String(published[1].toByteArray().copyOfRange(4, 8)))
        // The audio input is deleted after publishing.
        assertFalse(File(dir, "clip2.ogg").exists())
        // So is the temporary copy in the factory's cacheDir.
        assertFalse(File(CamyVideoFileRendererFactory.cacheDir, "clip2.mp4").exists())
    }

    @Test
    fun belowAndroid10TheMovedRecordingIsWatermarked() {
        val dir = File(ctx.getExternalFilesDir(null), "Camy").apply { mkdirs() }
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-t", "1", "-c:v", "libvpx", File(dir, "clip3.webm").path)
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-c:a", "libvorbis", File(dir, "clip3.ogg").path)
        // With the provider registered under the MediaStore authority, the resolver's inserts and
        // deletes reach OldMediaStore, and its counted ids become the row uris.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, OldMediaStore())
        val resolver = shadowOf(ctx.contentResolver)
        // SDK_INT is a static field that later cases also see. The real value is saved here and
        // restored in finally.
        val sdk = Build.VERSION.SDK_INT
        // Forced to P for the whole wait, so the background work sees P throughout.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            CamyVideoFileRendererFactory.onStop(File(dir, "clip3.mp4").path, ctx.contentResolver, false, false)
            // The glued WebM is moved to the Camy folder, watermarked from there, and its entry replaced.
            assertTrue(waitFor(60) { resolver.insertStatements.size == 2 && resolver.deleteStatements.size == 1 })
        } finally {
            // Restored even if the wait fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val camyDir = CamyVideoFileRendererFactory.getCamyDir(false)
        // The expected value is built by plain concatenation, so this matches only if getCamyDir
        // returns a path ending in a separator.
        assertEquals(camyDir + "clip3.mp4", resolver.insertStatements[1].contentValues.getAsString("_data"))
        assertTrue(File(camyDir, "clip3.mp4").length() > 0)
        // The moved WebM is gone once its watermarked replacement exists.
        assertFalse(File(camyDir, "clip3.webm").exists())
    }

    @Test
    fun leftoverH264RecordingsAreGluedAtStart() {
        // Index 0 is the primary external files directory. A raw .h264 stream and an Ogg file are
        // left there as an unfinished recording would be.
        val dir = File(ctx.getExternalFilesDirs(null)[0], "Camy").apply { mkdirs() }
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-t", "1", "-f", "h264", File(dir, "clip4.h264").path)
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-c:a", "libvorbis", File(dir, "clip4.ogg").path)
        // A second call; the one in @Before ran on an empty folder.
        CamyVideoFileRendererFactory.initialize(ctx)

        val resolver = shadowOf(ctx.contentResolver)
        assertTrue(waitFor(60) { resolver.insertStatements.size == 2 })
        // Both leftover inputs are deleted once glued.
        assertFalse(File(dir, "clip4.h264").exists() || File(dir, "clip4.ogg").exists())
    }

    @Test
    fun bothRenderersEncodeStereoBatchesOf10Ms() {
        val dir = File(ctx.getExternalFilesDir(null), "Camy").apply { mkdirs() }
        // The factory's renderer and TestVideoFileRenderer run side by side, each writing its Ogg
        // file next to its mp4 path.
        val renderers = listOf(
            CamyVideoFileRendererFactory.init(File(dir, "lp.mp4").path, EglUtils.getRootEglBaseContext(), true, 0),
            TestVideoFileRenderer(File(dir, "test.mp4").path, EglUtils.getRootEglBaseContext(), true, 0))
        // 48 kHz stereo in 10 ms: 960 samples, fed until both encoders have written Ogg pages.
        val batch = JavaAudioDeviceModule.AudioSamples(2, 2, 48000, ByteArray(1920) { (if (it % 64 < 32) 40 else -40).toByte() })
        // Every poll feeds one more batch to both renderers. Audio keeps arriving until both Ogg
        // files hold data or 20 s pass.
        assertTrue(waitFor(20) {
            renderers.forEach { it.onWebRtcAudioRecordSamplesReady(batch) }
            File(dir, "lp.ogg").length() > 0 && File(dir, "test.ogg").length() > 0
        })
        renderers.forEach { it.release() }
    }

    @Test
    fun framesAfterAFailedEncoderSetupAreDropped() {
        val out = File(ctx.getExternalFilesDir(null), "Camy/clip5.mp4").apply { parentFile!!.mkdirs() }
        // Cast so that renderThreadHandler can be reached below.
        val renderer = CamyVideoFileRendererFactory.init(out.path, EglUtils.getRootEglBaseContext(), false, 0) as LpVideoFileRenderer
        // Set after init, so only codec creation from the frames fails. It is cleared in finally
        // so later cases get encoders again.
        InputSurfaceMediaCodec.noEncoder = true
        try {
            // Three frames 33 ms apart, each reaching the renderer while no encoder can be made.
            repeat(3) { renderer.onFrame(VideoFrame(JavaI420Buffer.allocate(320, 240), 0, it * 33_000_000L)) }
        } finally {
            InputSurfaceMediaCodec.noEncoder = false
        }
        // The render thread is still alive to run what comes after the frames.
        val done = CountDownLatch(1)
        // The posted task runs only if the render thread outlived the failed setup. Otherwise the
        // latch times out.
        renderer.renderThreadHandler.post { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // Released only after the thread has been shown alive.
        renderer.release()
    }
}
