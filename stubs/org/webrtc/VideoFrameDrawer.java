// Stand-in for the WebRTC engine's frame drawer (org.webrtc; the engine's natives can't load here): scales the frame to the viewport in memory; no GL runs here.
package org.webrtc;

import android.graphics.Matrix;

public class VideoFrameDrawer {
  public void drawFrame(VideoFrame frame, GlRectDrawer drawer, Matrix additionalRenderMatrix, int viewportX,
      int viewportY, int viewportWidth, int viewportHeight) {
    VideoFrame.Buffer buffer = frame.getBuffer();
    VideoFrame.Buffer scaled = buffer.cropAndScale(0, 0, buffer.getWidth(), buffer.getHeight(),
        Math.max(1, viewportWidth), Math.max(1, viewportHeight));
    scaled.release();
    drawer.drawn++;
  }

  public void release() {}
}
