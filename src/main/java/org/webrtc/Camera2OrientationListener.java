/*
 * Turns accelerometer tilt into a JPEG orientation for a Camera2 session. After start registers
 * it, each accepted sensor event buckets the x-axis angle into a multiple of 90, mirrors sideways
 * results for the front camera, and on a change writes JPEG_ORIENTATION into the preview builder
 * and resubmits the repeating request on cameraThreadHandler. The static ldo, shared by all
 * instances, copies each change; stop unregisters.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

public class Camera2OrientationListener implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private int lastDetectedOrientation = 0;
    private int lastRotationDegrees = Integer.MAX_VALUE;

    private CaptureRequest.Builder previewRequestBuilder;
    private CameraCaptureSession captureSession;
    private boolean isFrontFacing;

    private final Handler cameraThreadHandler;

    public static int ldo;

    public Camera2OrientationListener(Handler cameraThreadHandler, CaptureRequest.Builder previewRequestBuilder, Context context, CameraCaptureSession captureSession, CameraDevice cameraDevice, boolean isFrontFacing) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        this.previewRequestBuilder = previewRequestBuilder;
        this.captureSession = captureSession;


        this.isFrontFacing = isFrontFacing;
        this.cameraThreadHandler = cameraThreadHandler;
    }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorManager.unregisterListener(this, accelerometer);
    }

    public int getCurrentOrientation() {
        return lastDetectedOrientation;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int orientation = 0;
        // Scales x-axis acceleration so 9.8 maps to 90, e.g. 4.9 gives 45; with gravity alone it
        // stays near -90..90, so the outer branches need extra acceleration.
        int rotationDegrees = Math.round(event.values[0] * 90.0F / 9.8F);

        // Используем гистерезис с порогом в 45 градусов для предотвращения слишком частых обновлений
        if (lastRotationDegrees == Integer.MAX_VALUE || Math.abs(lastRotationDegrees - rotationDegrees) >= 45) {
            // Reached on the first reading, where the sentinel test short-circuits before the
            // subtraction, or after a move of 45 or more from the last accepted reading; e.g.
            // after 30, a reading of 70 is ignored.
            lastRotationDegrees = rotationDegrees;

            // Определение ориентации на основе угла наклона
            if (rotationDegrees < -135) {
                orientation = -90;
            } else if (rotationDegrees < -45) {
                orientation = 180;
            } else if (rotationDegrees < 45) {
                // For example, a reading of 0 lands here as 90, and a reading of 90 lands in the
                // next branch as 0.
                orientation = 90;
            } else if (rotationDegrees < 135) {
                orientation = 0;
            } else if (rotationDegrees < 225) {
                orientation = -270;
            } else {
                orientation = -90;
            }

            // Скорректировать ориентацию для передней камеры
            if (isFrontFacing && (orientation == 90 || orientation == -90)) {
                orientation += 180;
            }

            // Java's % keeps the sign, so -270 stays -270 and is then lifted to 90; every result
            // is 0, 90, 180 or 270.
            orientation = (orientation % 360);
            if (orientation < 0) {
                orientation += 360;
            }

            // The field starts at 0, so a first result of 0 sends no request.
            if (orientation != lastDetectedOrientation) {
                lastDetectedOrientation = orientation;
                ldo = orientation;
                if (previewRequestBuilder != null) {
                    try {
                        previewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
                        if (captureSession != null) {


                            // Resubmitting the rebuilt request is what applies the new
                            // JPEG_ORIENTATION; without a session the value stays in the builder
                            // unsent.
                            captureSession.setRepeatingRequest(previewRequestBuilder.build(), new Camera2OrientationListener.CameraCaptureCallback(), cameraThreadHandler);

                        }
                    } catch (Exception e) {
                        Logging.e("CameraCheckOrientation", e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public static class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {

        private CameraCaptureCallback() {}

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            Logging.d("CameraCheckOrientation", "Capture failed: " + failure);
        }
    }
}
