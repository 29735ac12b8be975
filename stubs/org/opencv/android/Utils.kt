// Replacement for OpenCV's Android Utils on top of the desktop OpenCV jar: Mat to Bitmap.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Utils {
    /** Copies a gray, RGB or RGBA 8-bit Mat (OpenCV's Android convention: RGBA) into an ARGB_8888 bitmap of its size. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        require(mat.cols() == bitmap.width && mat.rows() == bitmap.height) { "Mat and Bitmap sizes differ" }
        val rgba = Mat()
        when (mat.channels()) {
            1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
            3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
            else -> mat.copyTo(rgba)
        }
        if (rgba.type() != CvType.CV_8UC4) rgba.convertTo(rgba, CvType.CV_8UC4)
        val bytes = ByteArray((rgba.total() * 4).toInt())
        rgba.get(0, 0, bytes)
        rgba.release()
        val pixels = IntArray(bytes.size / 4) { i ->
            val o = i * 4
            ((bytes[o + 3].toInt() and 0xff) shl 24) or ((bytes[o].toInt() and 0xff) shl 16) or
                ((bytes[o + 1].toInt() and 0xff) shl 8) or (bytes[o + 2].toInt() and 0xff)
        }
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }
}
