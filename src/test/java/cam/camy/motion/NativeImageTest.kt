package cam.camy.motion

import com.github.cyledor.facedetector.MotionDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeImageTest {
    private fun frame(block: android.graphics.Rect?) = ByteArray(1920 * 1080 * 3 / 2) { i ->
        val x = i % 1920
        val y = i / 1920
        if (i < 1920 * 1080 && block != null && block.contains(x, y)) 200.toByte() else if (i < 1920 * 1080) 30 else 128.toByte()
    }

    @Test
    fun motionDetectorFindsTheBlockThroughTheNativeThresholdAndBlockSums() {
        val md = MotionDetector()
        md.init(frame(null), null, 1920, 1080)
        md.detect(frame(null), 1920, 1080)
        assertEquals(0, md.movementBoxes.size)
        md.detect(frame(android.graphics.Rect(600, 300, 1080, 780)), 1920, 1080)
        assertEquals(1, md.movementBoxes.size)
        val box = md.movementBoxes[0]
        assertTrue("$box", box.left in 500..600 && box.top in 200..300 && box.right in 1080..1200 && box.bottom in 780..900)
    }
}
