// Stand-in for the WebRTC engine's frame sink (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
