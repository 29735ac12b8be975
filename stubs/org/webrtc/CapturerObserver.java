// Stand-in for the WebRTC engine's capturer observer (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);
  void onCapturerStopped();
  void onFrameCaptured(VideoFrame frame);
}
