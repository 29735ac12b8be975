// Stand-in for ML Kit (a detection engine not served for this JVM): an image given by its bytes.
package com.google.mlkit.vision.common

class InputImage private constructor(val bytes: ByteArray, val width: Int, val height: Int, val rotationDegrees: Int, val format: Int) {
    companion object {
        @JvmStatic
        fun fromByteArray(bytes: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int) =
            InputImage(bytes, width, height, rotationDegrees, format)
    }
}
