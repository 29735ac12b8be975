// Stand-in for the WebRTC engine's NV21 camera buffer (org.webrtc; the engine's natives can't load here): converts to I420 on the Java heap.
package org.webrtc;

import java.nio.ByteBuffer;

public class NV21Buffer implements VideoFrame.Buffer {
  private final byte[] data;
  private final int width;
  private final int height;
  private final RefCount refCount;

  public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
    this.data = data;
    this.width = width;
    this.height = height;
    this.refCount = new RefCount(releaseCallback);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public void retain() { refCount.retain(); }
  @Override public void release() { refCount.release(); }

  @Override public VideoFrame.I420Buffer toI420() {
    JavaI420Buffer out = JavaI420Buffer.allocate(width, height);
    ByteBuffer y = out.getDataY(), u = out.getDataU(), v = out.getDataV();
    for (int row = 0; row < height; row++) {
      y.position(row * out.getStrideY());
      y.put(data, row * width, width);
    }
    int cw = (width + 1) / 2, ch = (height + 1) / 2;
    for (int row = 0; row < ch; row++) {
      for (int col = 0; col < cw; col++) {
        int vu = width * height + row * width + col * 2;
        v.put(row * out.getStrideV() + col, data[vu]);
        u.put(row * out.getStrideU() + col, data[vu + 1]);
      }
    }
    return out;
  }

  @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
      int scaleHeight) {
    VideoFrame.I420Buffer i420 = toI420();
    VideoFrame.Buffer out = i420.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    i420.release();
    return out;
  }
}
