// Stand-in for the WebRTC engine's decoder factory interface (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public interface VideoDecoderFactory {
  VideoCodecInfo[] getSupportedCodecs();
}
