/*
 * Feeds camera frames to a background-subtraction detector through a one-slot queue. analyze runs
 * on CameraApi's analysis thread, copies the Y plane into a gray Mat and replaces any frame still
 * waiting. mThread takes frames and logs each result. stop detaches from the camera first, then
 * interrupts the thread, which ends its loop.
 */
package cam.camy.motion

import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import cam.camy.App
import cam.camy.CameraApi
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import java.util.concurrent.ArrayBlockingQueue

/**
 * Debug aid for the motion_detector channel: runs BackgroundSubtractorDetector on the camera's
 * frames on its own thread and logs what it finds, recording and uploading nothing.
 */
class MotionDebugger : ImageAnalysis.Analyzer {
    /**
     * Capacity is one, so at most one frame waits for the detector.
     */
    private val frames = ArrayBlockingQueue<Mat>(1)
    val mThread = Thread({
        val detector = BackgroundSubtractorDetector(false).apply { usesYuvInput = true }
        try {
            while (true) {
                detector.detect(frames.take())
                Log.d(TAG, "detected=${detector.isDetected()} area=${detector.lastArea}")
            }
        } catch (e: InterruptedException) {
            Log.d(TAG, "stopped")
        }
    }, TAG)

    fun start() {
        OpenCVLoader.initDebug()
        mThread.start()
        CameraApi.setAnalyzer(this, App.app)
    }

    fun stop() {
        CameraApi.clearAnalyzer(this)
        mThread.interrupt()
    }

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val gray = Mat(image.height, image.width, CvType.CV_8UC1)
            val row = ByteArray(image.width)
            for (r in 0 until image.height) {
                // Rows are copied one at a time because rowStride can be larger than the width.
                // Row r starts reading at r * rowStride and takes width bytes.
                plane.buffer.apply { position(r * plane.rowStride) }.get(row)
                gray.put(r, 0, row)
            }
            // The latest frame wins while the detector is busy.
            frames.clear()
            frames.offer(gray)
        } finally {
            image.close()
        }
    }

    private companion object {
        const val TAG = "MotionDebugger"
    }
}
