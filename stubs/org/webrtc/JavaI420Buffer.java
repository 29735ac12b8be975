// Stand-in for the WebRTC engine's I420 buffer on the Java heap (org.webrtc; the engine's natives can't load here): planes in ByteBuffers, nearest-neighbour crop and scale.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width, height, strideY, strideU, strideV;
  private final ByteBuffer dataY, dataU, dataV;
  private final RefCount refCount;

  private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
      ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.dataY = dataY;
    this.dataU = dataU;
    this.dataV = dataV;
    this.strideY = strideY;
    this.strideU = strideU;
    this.strideV = strideV;
    this.refCount = new RefCount(releaseCallback);
  }

  /**
   * No argument checks here, where WebRTC's wrap rejects null, non-direct or too small plane
   * buffers.
   */
  public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU, dataV.slice(), strideV,
        releaseCallback);
  }

  public static JavaI420Buffer allocate(int width, int height) {
    int cw = (width + 1) / 2, ch = (height + 1) / 2;
    return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height), width,
        ByteBuffer.allocateDirect(cw * ch), cw, ByteBuffer.allocateDirect(cw * ch), cw, null);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return dataY.slice(); }
  @Override public ByteBuffer getDataU() { return dataU.slice(); }
  @Override public ByteBuffer getDataV() { return dataV.slice(); }
  @Override public int getStrideY() { return strideY; }
  @Override public int getStrideU() { return strideU; }
  @Override public int getStrideV() { return strideV; }

  @Override public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override public void retain() { refCount.retain(); }
  @Override public void release() { refCount.release(); }

  @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
      int scaleHeight) {
    return cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
  }

  /**
   * Always copies into new planes, even when no scaling is asked; WebRTC then returns a view
   * sharing the source's planes and holding a reference to it.
   */
  static JavaI420Buffer cropAndScaleI420(VideoFrame.I420Buffer src, int cropX, int cropY, int cropWidth,
      int cropHeight, int scaleWidth, int scaleHeight) {
    JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
    scalePlane(src.getDataY(), src.getStrideY(), cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY,
        scaleWidth, scaleHeight);
    int cw = (scaleWidth + 1) / 2, ch = (scaleHeight + 1) / 2;
    int sx = cropX / 2, sy = cropY / 2, sw = Math.max(1, cropWidth / 2), sh = Math.max(1, cropHeight / 2);
    scalePlane(src.getDataU(), src.getStrideU(), sx, sy, sw, sh, out.dataU, out.strideU, cw, ch);
    scalePlane(src.getDataV(), src.getStrideV(), sx, sy, sw, sh, out.dataV, out.strideV, cw, ch);
    return out;
  }

  private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h, ByteBuffer dst,
      int dstStride, int dw, int dh) {
    for (int y = 0; y < dh; y++) {
      int sy = y0 + y * h / dh;
      for (int x = 0; x < dw; x++) {
        dst.put(y * dstStride + x, src.get(sy * srcStride + x0 + x * w / dw));
      }
    }
  }
}
