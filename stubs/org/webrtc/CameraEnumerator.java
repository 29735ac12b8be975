// Stand-in for the WebRTC engine's camera enumerator interface (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public interface CameraEnumerator {
  String[] getDeviceNames();
  boolean isFrontFacing(String deviceName);
  boolean isBackFacing(String deviceName);
  CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
