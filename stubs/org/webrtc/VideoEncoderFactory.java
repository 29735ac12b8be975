// Stand-in for the WebRTC engine's encoder factory interface (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public interface VideoEncoderFactory {
  VideoEncoder createEncoder(VideoCodecInfo info);
  VideoCodecInfo[] getSupportedCodecs();
}
