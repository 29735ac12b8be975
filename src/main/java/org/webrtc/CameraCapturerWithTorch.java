/*
 * Session creation goes through MyCameraSession with this object as its callback.
 * createCameraSession keeps the base class's callback, and onDone or onFailure records the outcome
 * before forwarding it. setTorch drives the recorded session, so the torch only responds between a
 * successful onDone and the next failure.
 */
package org.webrtc;

import android.content.Context;

/**
 * Camera1 capturer that keeps its session so the torch can be driven while capturing.
 */
public final class CameraCapturerWithTorch extends CameraCapturer implements CameraSession.CreateSessionCallback {
    /**
     * Picks texture frames over NV21 byte frames for every session this capturer opens.
     */
    private final boolean captureToTexture;
    private CameraSession.CreateSessionCallback createSessionCallback;
    private MyCameraSession cameraSession;

    public CameraCapturerWithTorch(String cameraName, CameraVideoCapturer.CameraEventsHandler eventsHandler,
                                   boolean captureToTexture) {
        super(cameraName, eventsHandler);
        this.captureToTexture = captureToTexture;
    }

    @Override
    protected void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback, CameraSession.Events events,
                                       Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
                                       String cameraName, int width, int height, int framerate) {
        // Kept for a single reply to the base class; MyCameraSession.create answers this object
        // instead, so the session can be recorded first.
        this.createSessionCallback = createSessionCallback;
        // The camera name is parsed as the Camera1 index, so a non-numeric name throws
        // NumberFormatException here.
        MyCameraSession.create(this, events, captureToTexture, applicationContext, surfaceTextureHelper,
                Integer.parseInt(cameraName), width, height, framerate);
    }

    @Override
    public void onDone(CameraSession session) {
        // Stored before forwarding, so setTorch already reaches the new session while the base
        // class handles onDone.
        cameraSession = (MyCameraSession) session;
        if (createSessionCallback != null) {
            createSessionCallback.onDone(session);
            // Cleared so each stored callback is answered at most once; a later reply only updates
            // cameraSession.
            createSessionCallback = null;
        }
    }

    @Override
    public void onFailure(CameraSession.FailureType failureType, String error) {
        // A failed start drops any earlier session, so setTorch becomes a no-op until the next
        // onDone.
        cameraSession = null;
        if (createSessionCallback != null) {
            createSessionCallback.onFailure(failureType, error);
            createSessionCallback = null;
        }
    }

    /** Does nothing until a session has started; a format change starts a new session with the torch off. */
    public void setTorch(boolean enabled) {
        if (cameraSession != null) {
            cameraSession.setTorch(enabled);
        }
    }
}
