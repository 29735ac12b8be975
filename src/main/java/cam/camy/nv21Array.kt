/*
 * Builds an NV21 byte array from a camera frame's three planes. Luma rows are copied first, a
 * whole row at a time when pixels are packed. Chroma follows, V before U for each 2x2 block.
 */
package cam.camy

import androidx.camera.core.ImageProxy

/** The YUV_420_888 frame as NV21 (Y rows, then interleaved V/U rows), honouring row and pixel strides. */
fun ImageProxy.nv21Array(): ByteArray {
    val w = width
    val h = height
    // Odd sizes round the chroma up: a 5x3 frame gives 15 + 2*3*2 = 27 bytes.
    val out = ByteArray(w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2))
    val (yPlane, uPlane, vPlane) = planes
    val y = yPlane.buffer
    for (row in 0 until h) {
        // Both the bulk get and the per-pixel absolute get start at the row's offset, so any
        // rowStride padding past width is skipped.
        y.position(row * yPlane.rowStride)
        if (yPlane.pixelStride == 1) y.get(out, row * w, w)
        else for (col in 0 until w) out[row * w + col] = y.get(row * yPlane.rowStride + col * yPlane.pixelStride)
    }
    val u = uPlane.buffer
    val v = vPlane.buffer
    var o = w * h
    for (row in 0 until (h + 1) / 2)
        for (col in 0 until (w + 1) / 2) {
            // These absolute gets leave the U and V buffer positions unchanged.
            out[o++] = v.get(row * vPlane.rowStride + col * vPlane.pixelStride)
            out[o++] = u.get(row * uPlane.rowStride + col * uPlane.pixelStride)
        }
    return out
}
