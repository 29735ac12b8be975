// Stand-in for ML Kit face detection (an engine not served for this JVM), plain and deterministic: the face is the
// bounding box of the image's bright luma (at least 128) when it is 40x40 px or more; its yaw is the brightness
// imbalance between the box's left and right halves, scaled to -90..90 degrees. As with unbundled ML Kit, each
// task fails while the face model is not yet downloaded (modelDownloaded false).
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceDetector internal constructor() {
    fun process(image: InputImage): Task<List<Face>> {
        if (!modelDownloaded) return Tasks.forException(Exception("Waiting for the face detection optional module to be downloaded"))
        val w = image.width
        val h = image.height
        val y = image.bytes
        var left = w
        var top = h
        var right = -1
        var bottom = -1
        for (r in 0 until minOf(h, y.size / maxOf(w, 1)))
            for (c in 0 until w)
                if ((y[r * w + c].toInt() and 0xff) >= 128) {
                    if (c < left) left = c
                    if (c > right) right = c
                    if (r < top) top = r
                    if (r > bottom) bottom = r
                }
        if (right - left + 1 < 40 || bottom - top + 1 < 40) return Tasks.forResult(emptyList())
        val mid = (left + right + 1) / 2
        var leftSum = 0L
        var rightSum = 0L
        for (r in top..bottom)
            for (c in left..right) {
                val v = y[r * w + c].toLong() and 0xff
                if (c < mid) leftSum += v else rightSum += v
            }
        val yaw = if (leftSum + rightSum == 0L) 0f else 90f * (rightSum - leftSum) / (leftSum + rightSum)
        return Tasks.forResult(listOf(Face(Rect(left, top, right + 1, bottom + 1), yaw)))
    }

    companion object {
        @JvmStatic
        var modelDownloaded = true
    }
}
