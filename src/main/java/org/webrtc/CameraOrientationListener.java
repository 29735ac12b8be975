/*
 * Keeps a legacy Camera's picture rotation and display orientation in step with accelerometer
 * tilt. Each accepted sensor event buckets the x-axis angle, adds the camera's mounting
 * orientation, mirrors it for a front camera and, on a change, stores it, copies it into the
 * static ldo and applies it. A static flag set through setFuckOrientation pins the reported and
 * applied value to 90, and a static weak reference lets that setter reach the newest instance.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CameraOrientationListener implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Camera camera;
    private final int cameraId;
    private final boolean isFrontFacing;
    /**
     * Starts at 90, which start applies before any sensor event arrives.
     */
    private int lastDetectedOrientation = 90;
    private int lastRotationDegrees = Integer.MAX_VALUE;

    private static boolean fuckOrientation = false;

    /**
     * Overwritten by each constructor; being weak, it does not by itself keep a listener alive.
     */
    private static WeakReference<CameraOrientationListener> instance;

    public static int ldo;

    public CameraOrientationListener(Camera camera, int cameraId, Context context, Camera.CameraInfo cameraInfo) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.camera = camera;
        this.cameraId = cameraId;
        instance = new WeakReference<>(this);
        isFrontFacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public void start() {
        if (!fuckOrientation) {
            Log.wtf("WTF", "" + lastDetectedOrientation);
            updateFuckingOrientation();
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public int getCurrentOrientation() {
        if (fuckOrientation) {
            return 90;
        } else {
            return lastDetectedOrientation;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int orientation = 0;
        int rotationDegrees = Math.round(event.values[0] * 90.0F / 9.8F);

        // The sentinel test short-circuits first, so the first reading is always accepted; later
        // readings must move 45 or more.
        if (lastRotationDegrees == Integer.MAX_VALUE || Math.abs(lastRotationDegrees - rotationDegrees) >= 45) {
            lastRotationDegrees = rotationDegrees;
            if (rotationDegrees < -135) {
                orientation = 180;
            } else if (rotationDegrees < -45) {
                orientation = 90;
            } else if (rotationDegrees < 45) {
                orientation = 0;
            } else if (rotationDegrees < 135) {
                orientation = -90;
            } else if (rotationDegrees < 225) {
                orientation = -180;
            } else {
                orientation = -270;
            }

            // For example, bucket 0 with a mount of 90 gives 90; if the lookup throws, the bucket
            // is used unadjusted.
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                orientation += info.orientation;
            } catch (RuntimeException ignored) {

            }

            // For example, 90 gives 540 - 90 = 450, which the wrap below turns back into 90, while
            // 0 gives 540, which becomes 180.
            if (isFrontFacing) {
                orientation = 540 - orientation;
            }
            orientation = orientation % 360;
            if (orientation < 0) {
                orientation += 360;
            }

            // The field and ldo change even while the flag is set; only the camera update is
            // skipped.
            if (orientation != lastDetectedOrientation) {
                lastDetectedOrientation = orientation;

                ldo = orientation;

                if (!fuckOrientation) {
                    Log.wtf("WTF", "" + orientation);
                    updateFuckingOrientation();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void stop() {
        sensorManager.unregisterListener(this, accelerometer);
    }

    private void updateFuckingOrientation() {
        int orientation = fuckOrientation ? 90 : lastDetectedOrientation;


        try {
            // The picture rotation and the preview display orientation both get the same value,
            // and any failure is ignored.
            Camera.Parameters params = camera.getParameters();
            params.setRotation(orientation);
            camera.setParameters(params);
            camera.setDisplayOrientation(orientation);

        } catch (Exception e) {

        }
    }


    public static void setFuckOrientation(boolean fuckOrientation) {
        // Acts only on a real change and re-applies at once, so clearing the flag restores
        // lastDetectedOrientation without waiting for a sensor event.
        if (CameraOrientationListener.fuckOrientation != fuckOrientation) {
            CameraOrientationListener.fuckOrientation = fuckOrientation;
            WeakReference<CameraOrientationListener> reference = CameraOrientationListener.instance;
            CameraOrientationListener listener = reference != null ? reference.get() : null;
            if (listener != null) {
                listener.updateFuckingOrientation();
            }
        }
    }
}
