/*
 * Shares one accelerometer registration among several callbacks and passes each accelerometer
 * event to every registered Listener. A single lazily created instance holds the sensor manager
 * and sensor. init fills these before start registers with them, and start calls init itself when
 * registration throws. Listeners live in a set, so adding the same one twice has no effect.
 */
package com.github.cyledor.facedetector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.HashSet;

public class AccelerationDetector implements SensorEventListener {
    public static AccelerationDetector mInstance;
    public SensorManager sensorMan;
    public Sensor accelerometer;
    public final HashSet<Listener> mListeners = new HashSet<>();

    /**
     * The context is ignored and init is not called here, so sensorMan stays null until init runs;
     * start then throws inside its try block and recovers through init.
     */
    public static AccelerationDetector getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AccelerationDetector();
        return mInstance;
    }

    /**
     * Calling init again replaces both the manager and sensor references.
     */
    public final void init(Context context) {
        Log.d("AccelerationDetector", "init");
        sensorMan = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void start(Context context) {/* Регистрация слушателя акселерометра, при ошибке сенсор инициализируется заново */
        Log.d("AccelerationDetector", "start");
        try {
            sensorMan.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.d("AccelerationDetector", "register error " + e.getMessage());
            init(context);
            sensorMan.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void addListener(final Listener listener) {/* регистрация интерфейса слушателя */
        mListeners.add(listener);
    }

    public void removeListener(final Listener listener) {
        // The sensor is released with the last listener; start registers it again.
        mListeners.remove(listener);
        // unregisterListener(this) drops every sensor registration of this object at once.
        if (mListeners.isEmpty()) sensorMan.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {/* Колбечный метод при событии сенсора */
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {/*-Если сенсор - акселерометр*/
            // Each listener receives the same event object, in HashSet order, which is not fixed.
            for(Listener listener: mListeners) {
                listener.onMotionDetected(sensorEvent);/*-Вызывается метод интерфейса Listener с событием сенсора*/
            }
        }
    }

    public interface Listener {/* Интерфейс слушателя событий акселерометра */
        void onMotionDetected(SensorEvent sensorEvent);
    }
}
