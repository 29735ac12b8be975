// Stand-in for TensorFlow Lite inference (an engine whose natives are Android-only, and the model asset can't be had):
// plain and deterministic, it embeds a 1x160x160x3 float image as 128 values, the mean of each cell of a 16x8 grid
// (10x20 px cells) over the three channels, so the same image gives the same vector and different ones differ.
package org.tensorflow.lite.support.model

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Model private constructor(val options: Options) {
    val data: ByteBuffer = ByteBuffer.allocate(0)

    fun getOutputTensorShape(index: Int) = intArrayOf(1, 128)

    fun run(inputs: Array<Any>, outputs: Map<Int, Any>) {
        val input = (inputs[0] as ByteBuffer).duplicate().order(ByteOrder.nativeOrder())
        input.rewind()
        val pixels = input.asFloatBuffer()
        require(pixels.remaining() == 160 * 160 * 3) { "Input must be 1x160x160x3 floats" }
        val out = (outputs[0] as ByteBuffer).duplicate().order(ByteOrder.nativeOrder())
        for (cell in 0 until 128) {
            val cx = cell % 16 * 10
            val cy = cell / 16 * 20
            var sum = 0.0
            for (y in cy until cy + 20) for (x in cx until cx + 10) for (ch in 0 until 3) sum += pixels.get((y * 160 + x) * 3 + ch)
            out.putFloat(cell * 4, (sum / 600).toFloat())
        }
    }

    enum class Device { CPU, GPU }

    class Options private constructor(val device: Device, val numThreads: Int) {
        class Builder {
            private var device = Device.CPU
            private var numThreads = 1
            fun setDevice(device: Device) = apply { this.device = device }
            fun setNumThreads(numThreads: Int) = apply { this.numThreads = numThreads }
            fun build() = Options(device, numThreads)
        }
    }

    companion object {
        @JvmStatic
        fun createModel(context: Context, modelPath: String, options: Options) = Model(options)
    }
}
