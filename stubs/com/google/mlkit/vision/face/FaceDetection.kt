// Stand-in for ML Kit face detection (an engine not served for this JVM): gives the detector.
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
