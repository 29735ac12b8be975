package cam.camy.motion

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.video.BackgroundSubtractorMOG2
import org.opencv.video.Video

/**
 * Motion detector on OpenCV's MOG2 background model: the foreground mask's outer contours larger
 * than areaFilt (px²) are motion. detect returns the frame (BGR) with those contours drawn;
 * lastArea is their summed area.
 */
class BackgroundSubtractorDetector(detectShadows: Boolean) : BaseDetector() {
    /** The input is a one-channel luma frame (the Y plane) instead of BGR. */
    var usesYuvInput = false
    var lastArea = 0.0
        private set

    private val subtractor: BackgroundSubtractorMOG2 = Video.createBackgroundSubtractorMOG2(500, 16.0, detectShadows)
    private val gray = Mat()
    private val mask = Mat()

    fun detect(frame: Mat): Mat {
        val output = Mat()
        if (usesYuvInput) {
            frame.copyTo(gray)
            Imgproc.cvtColor(frame, output, Imgproc.COLOR_GRAY2BGR)
        } else {
            Imgproc.cvtColor(frame, gray, if (frame.channels() == 4) Imgproc.COLOR_BGRA2GRAY else Imgproc.COLOR_BGR2GRAY)
            frame.copyTo(output)
        }
        Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
        subtractor.apply(gray, mask)
        // Shadows are marked 127 in the mask: only full foreground (255) counts.
        Imgproc.threshold(mask, mask, 200.0, 255.0, Imgproc.THRESH_BINARY)
        Imgproc.dilate(mask, mask, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(5.0, 5.0)))
        val contours = ArrayList<MatOfPoint>()
        Imgproc.findContours(mask, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        val moving = contours.filter { Imgproc.contourArea(it) > areaFilt.toDouble() }
        lastArea = moving.sumOf { Imgproc.contourArea(it) }
        targetDetected = moving.isNotEmpty()
        if (targetDetected) Imgproc.drawContours(output, moving, -1, contourColor, contourThickness)
        return output
    }

    companion object {
        /** Smallest contour area that counts as motion; set from the "s" setting (Float or Double). */
        @JvmStatic
        var areaFilt: Number = 1000.1
    }
}
