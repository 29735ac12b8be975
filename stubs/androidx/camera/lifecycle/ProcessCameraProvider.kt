// Stand-in for CameraX (a camera device that can't be had here): binds use cases to the one back camera, whose frames a caller pushes in with pushFrame.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Unlike CameraX, where the provider is not itself a Camera, here the provider is the Camera that
 * bindToLifecycle returns.
 */
class ProcessCameraProvider private constructor() : Camera {
    private val bound = CopyOnWriteArrayList<Pair<LifecycleOwner, UseCase>>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        // The selector is ignored, and a use case already bound keeps its first owner without
        // error. CameraX picks the camera by the selector and throws IllegalStateException for a
        // use case bound to another lifecycle or for a call off the main thread.
        useCases.forEach { useCase -> if (bound.none { it.second === useCase }) bound.add(owner to useCase) }
        return this
    }

    fun unbind(vararg useCases: UseCase) {
        bound.removeAll { it.second in useCases }
    }

    fun unbindAll() = bound.clear()

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): Future<ProcessCameraProvider> = CompletableFuture.completedFuture(instance)

        /**
         * The camera's part: one NV21 frame (YUV_420_888 planes with interleaved chroma, as phone cameras give)
         * to every bound analysis whose owner is started. Waits until each analyzer has closed the frame (10 s
         * at most), as the camera's few buffers do; false when nothing took the frame.
         */
        @JvmStatic
        fun pushFrame(nv21: ByteArray, width: Int, height: Int, rotationDegrees: Int = 0): Boolean {
            val targets = instance.bound.filter { (owner, useCase) ->
                useCase is ImageAnalysis && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            }
            var taken = false
            for ((_, useCase) in targets) {
                val frame = Frame(nv21.copyOf(), width, height, rotationDegrees)
                if ((useCase as ImageAnalysis).deliver(frame)) {
                    taken = true
                    frame.closed.await(10, TimeUnit.SECONDS)
                }
            }
            return taken
        }
    }

    private class Frame(private val data: ByteArray, private val w: Int, private val h: Int, private val rotation: Int) : ImageProxy {
        val closed = CountDownLatch(1)
        private var crop = Rect(0, 0, w, h)
        private val timestamp = System.nanoTime()
        private val planes: Array<ImageProxy.PlaneProxy> = arrayOf(
            plane(0, w * h, w, 1),
            plane(w * h + 1, w * h / 2 - 1, w, 2),
            plane(w * h, w * h / 2 - 1, w, 2),
        )

        private fun plane(offset: Int, length: Int, rowStride: Int, pixelStride: Int): ImageProxy.PlaneProxy = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = pixelStride
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data, offset, length).slice()
        }

        override fun close() = closed.countDown()
        override fun getCropRect(): Rect = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, w, h)
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planes
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTimestamp(): Long = timestamp
            override fun getRotationDegrees(): Int = rotation
        }
        override fun getImage(): Image? = null
    }
}
