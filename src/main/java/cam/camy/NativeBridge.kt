/*
 * Declares JNI entry points into the native library. The object's initializer loads that library
 * on first access, before any external function can run.
 */
package cam.camy

import java.nio.ByteBuffer

object NativeBridge {
    init {
        // Runs once, on first use of the object; a missing library throws UnsatisfiedLinkError
        // here.
        System.loadLibrary("native-lib")
    }

    external fun transformI420(
        y: ByteBuffer,
        u: ByteBuffer,
        v: ByteBuffer,
        w: Int,
        h: Int,
        ww: Int,
        wh: Int,
        style: Int,
        mirror: Boolean,
        angle: Int
    )
    external fun findMovement(
        input: ByteArray,
        w: Int,
        h: Int,
        result: IntArray
    )
    external fun applyDynamicThresh(
        input: ByteArray,
        output: ByteArray,
        result: IntArray,
        w: Int,
        h: Int
    )

    external fun applyNightMode(input: ByteArray, output: ByteArray, gr: Int)
}
