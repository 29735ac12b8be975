/*
 * Camera2 capturer that creates Camera2SessionWithTorch sessions and caches the latest one so
 * torch and zoom can be driven from outside. It sits between the caller's session callback and the
 * factory: createCameraSession stores that callback and passes itself instead, and onDone or
 * onFailure forward once and clear it. Torch and zoom calls do nothing, and getMaxZoom reports 1,
 * until onDone has cached a session.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.util.Log;

public final class Camera2CapturerWithTorch extends Camera2Capturer implements CameraSession.CreateSessionCallback {

    private final CameraManager cameraManager;
    private CameraSession.CreateSessionCallback createSessionCallback;
    private Camera2SessionWithTorch cameraSession;
    private final String cameraName;


    public Camera2CapturerWithTorch(Context context,
                                    String cameraName,
                                    CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        super(context, cameraName, eventsHandler);
        this.cameraName = cameraName;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }


    @Override
    public void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback, CameraSession.Events events, Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, String cameraName, int width, int height, int framerate) {
        // Stored before create runs, because the factory reports back to this instance, which then
        // forwards to it.
        this.createSessionCallback = createSessionCallback;
        Camera2SessionWithTorch.create(this, events, applicationContext, cameraManager, surfaceTextureHelper, cameraName, width, height, framerate);
    }

    @Override
    public void onDone(CameraSession cameraSession) {
        // Other session types are forwarded but not cached, so any earlier cached session stays in
        // place.
        if (cameraSession instanceof Camera2SessionWithTorch) {
            this.cameraSession = (Camera2SessionWithTorch) cameraSession;
        }

        if (createSessionCallback != null) {
            createSessionCallback.onDone(cameraSession);
            // Cleared so a second result for the same request is not delivered.
            createSessionCallback = null;
        }
    }

    @Override
    public void onFailure(CameraSession.FailureType failureType, String s) {
        if (createSessionCallback != null) {
            createSessionCallback.onFailure(failureType, s);
            createSessionCallback = null;
        }
    }


    public void setTorch(boolean enabled) {
        if (cameraSession != null) {
            cameraSession.setTorch(enabled);
        }
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }


    public void setZoom(float zoom) {
        if (cameraSession != null) {
            cameraSession.setZoom(zoom);
        }

        Log.d("CameraCheck", "setZoom: " + zoom);
    }

    @Override
    public String getCameraName() {
        return cameraName;
    }


    public int getMaxZoom() {
        if (cameraSession != null) {
            // The float maximum is truncated, e.g. 7.9 becomes 7.
            return (int) cameraSession.getMaxZoom();
        }  else {
            return 1;
        }
    }
}
