/*
 * Receives one whole frame as a byte array plus its rotation.
 */
package org.webrtc;

public interface FrameProcessor {
    void processFrame(byte[] yuvFrame, int rotation);
}
