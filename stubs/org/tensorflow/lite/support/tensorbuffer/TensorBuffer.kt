// Stand-in for TensorFlow Lite's support library: a fixed-size float tensor over a native-order byte buffer.
package org.tensorflow.lite.support.tensorbuffer

import org.tensorflow.lite.DataType
import java.nio.ByteBuffer
import java.nio.ByteOrder

class TensorBuffer private constructor(val shape: IntArray, val dataType: DataType) {
    val buffer: ByteBuffer = ByteBuffer.allocateDirect(shape.fold(1) { a, b -> a * b } * dataType.byteSize).order(ByteOrder.nativeOrder())

    fun loadArray(src: FloatArray) {
        require(src.size * dataType.byteSize == buffer.capacity()) { "Size ${src.size} does not match shape ${shape.contentToString()}" }
        buffer.rewind()
        buffer.asFloatBuffer().put(src)
    }

    val floatArray: FloatArray
        get() {
            val b = buffer.duplicate().order(ByteOrder.nativeOrder())
            b.rewind()
            return FloatArray(b.capacity() / 4).also { b.asFloatBuffer().get(it) }
        }

    companion object {
        @JvmStatic
        fun createFixedSize(shape: IntArray, dataType: DataType) = TensorBuffer(shape, dataType)
    }
}
