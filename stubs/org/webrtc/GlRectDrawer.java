// Stand-in for the WebRTC engine's GL quad drawer (org.webrtc; the engine's natives can't load here): counts what it is asked to draw.
package org.webrtc;

public class GlRectDrawer {
  int drawn;

  public void release() {}
}
