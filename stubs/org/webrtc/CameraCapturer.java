// Stand-in for the WebRTC engine's camera capturer base (org.webrtc; the engine's natives can't load here): opens a session on the helper's thread at the format asked for and forwards its frames.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class CameraCapturer implements CameraVideoCapturer {
  private final String cameraName;
  private final CameraEventsHandler eventsHandler;
  private Context applicationContext;
  private CapturerObserver capturerObserver;
  private SurfaceTextureHelper surfaceHelper;
  private Handler cameraThreadHandler;
  private CameraSession currentSession;
  private boolean firstFrameSeen;
  int width, height, framerate;

  CameraCapturer(String cameraName, CameraEventsHandler eventsHandler) {
    this.cameraName = cameraName;
    this.eventsHandler = eventsHandler;
  }

  protected abstract void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
      CameraSession.Events events, Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
      String cameraName, int width, int height, int framerate);

  protected String getCameraName() { return cameraName; }

  @Override public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    this.applicationContext = applicationContext;
    this.capturerObserver = capturerObserver;
    this.surfaceHelper = surfaceTextureHelper;
    this.cameraThreadHandler = surfaceTextureHelper.getHandler();
  }

  /**
   * Waits up to five seconds for the camera thread and opens a new session even while one is open;
   * WebRTC's capturer posts the work, returns at once and ignores a start while a session is open
   * or opening.
   */
  @Override public void startCapture(int width, int height, int framerate) {
    if (cameraThreadHandler == null) throw new IllegalStateException("CameraCapturer must be initialized before startCapture");
    this.width = width;
    this.height = height;
    this.framerate = framerate;
    onCameraThread(() -> {
      firstFrameSeen = false;
      createCameraSession(createCallback, events, applicationContext, surfaceHelper, cameraName, width, height, framerate);
    });
  }

  @Override public void stopCapture() {
    if (cameraThreadHandler == null) return;
    onCameraThread(() -> {
      if (currentSession != null) {
        currentSession.stop();
        currentSession = null;
        capturerObserver.onCapturerStopped();
      }
    });
  }

  @Override public void changeCaptureFormat(int width, int height, int framerate) {
    stopCapture();
    startCapture(width, height, framerate);
  }

  @Override public void dispose() { stopCapture(); }

  @Override public boolean isScreencast() { return false; }

  /** Runs the task on the camera thread and waits for it, unless already there. */
  private void onCameraThread(Runnable task) {
    if (Looper.myLooper() == cameraThreadHandler.getLooper()) {
      task.run();
      return;
    }
    CountDownLatch done = new CountDownLatch(1);
    cameraThreadHandler.post(() -> {
      try {
        task.run();
      } finally {
        done.countDown();
      }
    });
    try {
      done.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private final CameraSession.CreateSessionCallback createCallback = new CameraSession.CreateSessionCallback() {
    @Override public void onDone(CameraSession session) {
      currentSession = session;
      capturerObserver.onCapturerStarted(true);
    }

    // Fails at once; WebRTC's capturer retries opening the camera a few times before reporting
    // failure.
    @Override public void onFailure(CameraSession.FailureType failureType, String error) {
      capturerObserver.onCapturerStarted(false);
      if (eventsHandler == null) return;
      if (failureType == CameraSession.FailureType.DISCONNECTED) eventsHandler.onCameraDisconnected();
      else eventsHandler.onCameraError(error);
    }
  };

  private final CameraSession.Events events = new CameraSession.Events() {
    @Override public void onCameraOpening() {
      if (eventsHandler != null) eventsHandler.onCameraOpening(cameraName);
    }

    @Override public void onCameraError(CameraSession session, String error) {
      if (session == currentSession && eventsHandler != null) eventsHandler.onCameraError(error);
    }

    @Override public void onCameraDisconnected(CameraSession session) {
      if (session == currentSession && eventsHandler != null) eventsHandler.onCameraDisconnected();
    }

    @Override public void onCameraClosed(CameraSession session) {
      if (eventsHandler != null) eventsHandler.onCameraClosed();
    }

    // No freeze watch runs here, so onCameraFreezed is never raised; WebRTC's capturer raises it
    // when frames stop arriving.
    @Override public void onFrameCaptured(CameraSession session, VideoFrame frame) {
      if (session != currentSession) return;
      if (!firstFrameSeen) {
        firstFrameSeen = true;
        if (eventsHandler != null) eventsHandler.onFirstFrameAvailable();
      }
      capturerObserver.onFrameCaptured(frame);
    }
  };
}
