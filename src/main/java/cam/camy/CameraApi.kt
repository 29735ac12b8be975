package cam.camy

import android.Manifest
import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/**
 * The local back camera for detection: one CameraX analysis stream of 1920x1080 YUV frames, each
 * frame shared by every analyzer set on it through a SafeImageProxy that each analyzer closes.
 * forceStop releases the camera for streaming to viewers, restore takes it back.
 */
object CameraApi : LifecycleOwner {
    private val registry by lazy { LifecycleRegistry(this) }
    private val analyzers = CopyOnWriteArraySet<ImageAnalysis.Analyzer>()
    private var stopped = false
    private val analysis by lazy {
        ImageAnalysis.Builder()
            .setTargetResolution(Size(1920, 1080))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build().apply {
                setAnalyzer(Executors.newSingleThreadExecutor()) { image ->
                    val shared = SafeImageProxy(image, null)
                    val targets = analyzers.toList()
                    shared.countInUsage.set(targets.size)
                    if (targets.isEmpty()) image.close()
                    targets.forEach { it.analyze(shared) }
                }
            }
    }

    override fun getLifecycle(): Lifecycle = registry

    /** Opens the camera (with the camera permission) and binds the analysis stream; runs on the main thread. */
    fun startCamera(ctx: Context) {
        if (!ctx.isPermitted(Manifest.permission.CAMERA)) return
        ProcessCameraProvider.getInstance(ctx).get()
            .bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
        registry.currentState = if (stopped) Lifecycle.State.CREATED else Lifecycle.State.RESUMED
    }

    fun setAnalyzer(analyzer: ImageAnalysis.Analyzer, ctx: Context) {
        analyzers.add(analyzer)
        startCamera(ctx)
    }

    /** The camera is unbound once no analyzer is left. */
    fun clearAnalyzer(analyzer: ImageAnalysis.Analyzer) {
        analyzers.remove(analyzer)
        if (analyzers.isEmpty()) ProcessCameraProvider.getInstance(App.app).get().unbind(analysis)
    }

    fun forceStop() {
        stopped = true
        registry.currentState = Lifecycle.State.CREATED
    }

    fun restore() {
        stopped = false
        if (analyzers.isNotEmpty()) registry.currentState = Lifecycle.State.RESUMED
    }
}
