// Stand-in for CameraX (a camera device that can't be had here): the analysis use case; frames come from ProcessCameraProvider.pushFrame.
package androidx.camera.core

import android.util.Size
import java.util.concurrent.Executor

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    /** The device's part: hands the frame to the analyzer on its executor; false when none is set. */
    internal fun deliver(image: ImageProxy): Boolean {
        val (executor, analyzer) = analyzer ?: return false
        executor.execute { analyzer.analyze(image) }
        return true
    }

    class Builder {
        fun setTargetResolution(resolution: Size) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
