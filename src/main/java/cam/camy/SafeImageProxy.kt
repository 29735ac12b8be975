/*
 * Wraps a camera frame so several consumers can share it. Calls other than getPlanes and close are
 * delegated to the wrapped proxy. The optional callback receives the planes once at construction.
 * close shuts the wrapped frame only when a shared use counter falls to zero or below.
 */
package cam.camy

import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class SafeImageProxy(
    private val imageProxy: ImageProxy,
    onChange: ((Array<ImageProxy.PlaneProxy>) -> Unit)?,
) : ImageProxy {
    var countInUsage = AtomicInteger(0)
        private set

    private var mutablePlanes: Array<ImageProxy.PlaneProxy> = imageProxy.planes
    override fun getImageInfo(): ImageInfo = imageProxy.imageInfo
    override fun getFormat(): Int = imageProxy.format
    override fun getWidth(): Int = imageProxy.width
    override fun getHeight(): Int = imageProxy.height
    override fun getImage(): Image? = imageProxy.image

    // Y plane followed by the V plane
    val nv21 by lazy {
        val yPlane = mutablePlanes[0].buffer
        val vPlane = mutablePlanes[2].buffer
        val buffer = ByteBuffer.allocate(yPlane.limit() + vPlane.limit())

        // Rewinding each plane before put makes it copy in full, even after an earlier reader
        // moved its position.
        yPlane.position(0)
        buffer.put(yPlane)

        vPlane.position(0)
        buffer.put(vPlane)

        buffer.array()
    }

    init {
        onChange?.invoke(mutablePlanes)
    }

    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = mutablePlanes
    override fun getCropRect(): Rect = imageProxy.cropRect
    override fun setCropRect(rect: Rect?) {
        imageProxy.cropRect = rect
    }

    override fun close() {
        // Users raise countInUsage through the exposed AtomicInteger. A count of 2 means the
        // second close shuts the frame.
        if (countInUsage.decrementAndGet() <= 0) {
            imageProxy.close()
        }
    }
}
