// Stand-in for the WebRTC engine's GL texture buffer (org.webrtc; the engine's natives can't load here): keeps size and matrix; without GL its pixels read back black.
package org.webrtc;

import android.graphics.Matrix;

/**
 * Keeps a texture's size, type, id and matrix, and shares a reference count with the buffers
 * derived from it.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
  private final int width;
  private final int height;
  private final Type type;
  private final int id;
  private final Matrix transformMatrix;
  private final RefCount refCount;

  public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.type = type;
    this.id = id;
    this.transformMatrix = transformMatrix;
    this.refCount = new RefCount(releaseCallback);
  }

  @Override public Type getType() { return type; }
  @Override public int getTextureId() { return id; }
  @Override public Matrix getTransformMatrix() { return new Matrix(transformMatrix); }
  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  /**
   * This stub returns a newly allocated buffer without reading the texture, unlike WebRTC, which
   * converts the texture's pixels with GL.
   */
  @Override public VideoFrame.I420Buffer toI420() { return JavaI420Buffer.allocate(width, height); }
  @Override public void retain() { refCount.retain(); }
  @Override public void release() { refCount.release(); }

  public TextureBufferImpl applyTransformMatrix(Matrix matrix, int newWidth, int newHeight) {
    Matrix m = new Matrix(transformMatrix);
    m.preConcat(matrix);
    retain();
    return new TextureBufferImpl(newWidth, newHeight, type, id, m, this::release);
  }

  @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
      int scaleHeight) {
    Matrix crop = new Matrix();
    crop.preTranslate(cropX / (float) width, (height - cropY - cropHeight) / (float) height);
    crop.preScale(cropWidth / (float) width, cropHeight / (float) height);
    return applyTransformMatrix(crop, scaleWidth, scaleHeight);
  }
}
