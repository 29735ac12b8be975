/*
 * Camera2 enumerator whose createCapturer returns Camera2CapturerWithTorch, giving each capturer
 * torch and zoom controls.
 */
package org.webrtc;

import android.content.Context;

public final class Camera2EnumeratorWithTorch extends Camera2Enumerator {

    public Camera2EnumeratorWithTorch(Context context) {
        super(context);
    }


    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2CapturerWithTorch(context, deviceName, eventsHandler);
    }


    @Override
    public String[] getDeviceNames() {
        // Any failure while listing camera ids is logged and returned as an empty array rather
        // than thrown.
        try {
            return cameraManager.getCameraIdList();
        } catch (Exception e) {
            Logging.e("Camera2EnumeratorWithTorch", "Camera access exception: " + e);
            return new String[] {};
        }
    }
}
