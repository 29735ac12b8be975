// Stand-in for the WebRTC engine's SDP callback interface (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
