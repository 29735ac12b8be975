// Stand-in for ML Kit face detection (an engine not served for this JVM): detector options.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val performanceMode: Int) {
    class Builder {
        private var mode = PERFORMANCE_MODE_FAST
        fun setPerformanceMode(mode: Int) = apply { this.mode = mode }
        fun build() = FaceDetectorOptions(mode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}
