// Stand-in for the WebRTC engine's video encoder interface (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public interface VideoEncoder {
  String getImplementationName();
}
