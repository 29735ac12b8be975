/*
 * Receives one frame as separate Y, U, V buffers with strides, size, facing and orientation.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public interface Camera2FrameProcessor {
    void processFrame(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int yStride, int uStride, int vStride, int width, int height, boolean isFrontCamera, int orientation);
}
