/*
 * Camera names are index strings, and facing queries read Camera.getCameraInfo for the parsed
 * index. Every capturer created here carries the same captureToTexture flag into each session it
 * opens.
 */
package org.webrtc;

import android.hardware.Camera;

/**
 * Camera1 cameras by index ("0", "1", ...); hands out torch-capable capturers.
 */
public final class CameraEnumeratorWithTorch implements CameraEnumerator {
    private final boolean captureToTexture;

    public CameraEnumeratorWithTorch(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        // Names are the indices 0 to n-1 as strings, the form CameraCapturerWithTorch parses back
        // with Integer.parseInt.
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Returns the CameraInfo facing constant, or -1 when the name is not a number or the lookup
     * throws; -1 matches neither front nor back, so both checks answer false.
     */
    private static int facing(String deviceName) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Integer.parseInt(deviceName), info);
            return info.facing;
        } catch (RuntimeException e) {
            Logging.e("CameraEnumeratorWithTorch", "getCameraInfo failed for " + deviceName + ": " + e);
            return -1;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturerWithTorch(deviceName, eventsHandler, captureToTexture);
    }
}
