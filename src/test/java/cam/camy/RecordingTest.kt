package cam.camy

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.Surface
import cam.camy.ph.PhUtils
import java.io.ByteArrayOutputStream
import com.valsaza.webrtc.record.MediaRecorderImpl
import java.io.File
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
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowLog
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.audio.JavaAudioDeviceModule

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingTest.InputSurfaceMediaCodec::class])
class RecordingTest {
    /** Robolectric's MediaCodec gives no input surface; this one gives a plain Surface (nothing reads it). */
    @Implements(MediaCodec::class)
    class InputSurfaceMediaCodec : ShadowMediaCodec() {
        @Implementation
        protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
    }

    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun installFactory() {
        App.app = ctx
        // As FlutterMultidexApplication.onCreate does.
        MediaRecorderImpl.videoFileRendererFactory = CamyVideoFileRendererFactory
        CamyVideoFileRendererFactory.initialize(ctx)
    }

    private fun waitFor(seconds: Int, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }

    private fun ffmpeg(vararg args: String) {
        val p = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args).redirectErrorStream(true).start()
        p.inputStream.readBytes()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0)
    }

    @Test
    fun recordingThroughThePluginWritesBothFilesAndAFailedGlueKeepsThem() {
        val source = WebRtcClient.peerConnectionFactory.createVideoSource(false)
        val track = WebRtcClient.peerConnectionFactory.createVideoTrack("rec", source)
        val recorder = MediaRecorderImpl(track, true, 90)
        val out = File(ctx.getExternalFilesDir(null), "Camy/clip1.mp4").apply { parentFile!!.mkdirs() }
        recorder.startRecording(out)
        val pcm = ByteArray(960) { (if (it % 64 < 32) 40 else -40).toByte() }
        repeat(200) { i ->
            source.capturerObserver.onFrameCaptured(VideoFrame(JavaI420Buffer.allocate(320, 240), 0, i * 33_000_000L))
            recorder.onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples(2, 1, 48000, pcm))
            Thread.sleep(10)
        }
        recorder.stopRecording(ctx.contentResolver, false, false)

        val webm = File(out.parent, "clip1.webm")
        val ogg = File(out.parent, "clip1.ogg")
        assertTrue(waitFor(10) { ogg.length() > 0 })
        assertEquals("OggS", String(ogg.readBytes().copyOf(4)))
        // The renderer's VP8 comes from Robolectric's MediaCodec/MediaMuxer shadows, which write no real
        // WebM; ffmpeg refuses it and glueTogether keeps both inputs.
        assertTrue(waitFor(30) { ShadowLog.getLogsForTag("WTF").any { it.msg.contains("clip1.webm") && it.msg.contains("returnCode=1") } })
        assertTrue(webm.exists() && ogg.exists())
        assertTrue(shadowOf(ctx.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun stopGluesPublishesAndWatermarksWhenUnpaid() {
        val dir = File(ctx.getExternalFilesDir(null), "Camy").apply { mkdirs() }
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-t", "1", "-c:v", "libvpx", File(dir, "clip2.webm").path)
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-c:a", "libvorbis", File(dir, "clip2.ogg").path)

        val resolver = shadowOf(ctx.contentResolver)
        val published = List(2) { ByteArrayOutputStream() }
        published.forEachIndexed { i, stream ->
            resolver.registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/${i + 1}"), stream)
        }
        PhUtils.initialize(ctx)
        CamyVideoFileRendererFactory.onStop(File(dir, "clip2.mp4").path, ctx.contentResolver, PhUtils.hasActivePurchase(), false)

        // The glued copy is published, then the watermarked one replaces it.
        assertTrue(waitFor(60) { resolver.insertStatements.size == 2 && resolver.deleteStatements.size == 1 })
        assertEquals("Movies/Camy", resolver.insertStatements[0].contentValues.getAsString("relative_path"))
        assertEquals("1", resolver.deleteStatements[0].uri.lastPathSegment)
        // First the glued WebM (EBML header), then the watermarked re-encode.
        assertEquals(0x1A45DFA3, java.nio.ByteBuffer.wrap(published[0].toByteArray()).int)
        assertEquals("ftyp", String(published[1].toByteArray().copyOfRange(4, 8)))
        assertFalse(File(dir, "clip2.ogg").exists())
        assertTrue(File(CamyVideoFileRendererFactory.cacheDir, "clip2.mp4").length() > 0)
    }
}
