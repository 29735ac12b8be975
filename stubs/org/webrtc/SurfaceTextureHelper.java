// Stand-in for the WebRTC engine's SurfaceTexture helper (org.webrtc; the engine's natives can't load here): its own camera thread; each frame the texture reports goes to the listener as a texture frame.
package org.webrtc;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs a handler thread that turns each frame the SurfaceTexture reports into a texture frame for
 * the current listener.
 */
public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;
  private final SurfaceTexture surfaceTexture;
  private volatile VideoSink listener;
  private int textureWidth;
  private int textureHeight;

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
    surfaceTexture = new SurfaceTexture(0);
    surfaceTexture.setOnFrameAvailableListener(st -> deliverFrame(), handler);
  }

  /**
   * The shared context is ignored in this stub, unlike WebRTC, which creates an EGL context
   * sharing it and an OES texture.
   */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public Handler getHandler() { return handler; }
  public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }

  public void setTextureSize(int width, int height) {
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("Texture size must be positive");
    textureWidth = width;
    textureHeight = height;
    surfaceTexture.setDefaultBufferSize(width, height);
  }

  public void startListening(VideoSink listener) {
    if (this.listener != null) throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
    this.listener = listener;
  }

  public void stopListening() { listener = null; }

  private void deliverFrame() {
    VideoSink sink = listener;
    if (sink == null || textureWidth == 0) return;
    VideoFrame frame = new VideoFrame(new TextureBufferImpl(textureWidth, textureHeight,
        VideoFrame.TextureBuffer.Type.OES, 0, new Matrix(), null), 0, System.nanoTime());
    sink.onFrame(frame);
    frame.release();
  }

  public void dispose() {
    stopListening();
    surfaceTexture.release();
    thread.quitSafely();
  }
}
