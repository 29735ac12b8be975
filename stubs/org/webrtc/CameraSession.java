// Stand-in for the WebRTC engine's camera session contract (org.webrtc; the engine's natives can't load here).
package org.webrtc;

import android.content.Context;
import android.graphics.Matrix;
import android.view.Surface;
import android.view.WindowManager;

interface CameraSession {
  enum FailureType { ERROR, DISCONNECTED }

  interface CreateSessionCallback {
    void onDone(CameraSession session);
    void onFailure(FailureType failureType, String error);
  }

  interface Events {
    void onCameraOpening();
    void onCameraError(CameraSession session, String error);
    void onCameraDisconnected(CameraSession session);
    void onCameraClosed(CameraSession session);
    void onFrameCaptured(CameraSession session, VideoFrame frame);
  }

  void stop();

  static int getDeviceOrientation(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    switch (wm.getDefaultDisplay().getRotation()) {
      case Surface.ROTATION_90: return 90;
      case Surface.ROTATION_180: return 180;
      case Surface.ROTATION_270: return 270;
      default: return 0;
    }
  }

  /** The same texture with its matrix turned by rotation degrees about the centre, mirrored first if asked. */
  static VideoFrame.TextureBuffer createTextureBufferWithModifiedTransformMatrix(
      TextureBufferImpl buffer, boolean mirror, int rotation) {
    Matrix m = new Matrix(buffer.getTransformMatrix());
    m.preTranslate(0.5f, 0.5f);
    if (mirror) m.preScale(-1f, 1f);
    m.preRotate(rotation);
    m.preTranslate(-0.5f, -0.5f);
    return buffer.applyTransformMatrix(m, buffer.getWidth(), buffer.getHeight());
  }
}
