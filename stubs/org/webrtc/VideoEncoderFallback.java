// Stand-in for the WebRTC engine's encoder with software fallback (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public class VideoEncoderFallback implements VideoEncoder {
  private final VideoEncoder fallback;
  private final VideoEncoder primary;

  public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {
    this.fallback = fallback;
    this.primary = primary;
  }

  @Override public String getImplementationName() {
    return primary.getImplementationName() + " (fallback " + fallback.getImplementationName() + ")";
  }
}
