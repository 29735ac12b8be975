// Stand-in for TensorFlow Lite's metadata reader: reads nothing from the model's bytes.
package org.tensorflow.lite.support.metadata

import java.nio.ByteBuffer

class MetadataExtractor(buffer: ByteBuffer)
