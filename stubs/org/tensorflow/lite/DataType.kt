// Stand-in for TensorFlow Lite (an inference engine whose natives are Android-only): tensor element types.
package org.tensorflow.lite

enum class DataType(val byteSize: Int) { FLOAT32(4) }
