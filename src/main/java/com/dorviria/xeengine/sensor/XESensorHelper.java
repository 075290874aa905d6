/*
 * Feeds the rotation-vector sensor into the engine through a single listener held in static
 * fields, which the class lock guards across init and release. Readings that arrive while
 * XE3DEngine is not running are dropped rather than queued.
 */
package com.dorviria.xeengine.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dorviria.xeengine.XE3DEngine;

/**
 * Hands the device's rotation readings to the engine while it runs. init registers the listener
 * once, however often it is called; release unregisters it, and the next init registers it again.
 */
public class XESensorHelper {
    private static SensorManager sensorManager;
    private static SensorEventListener listener;

    public static synchronized void init(Context context) {
        if (listener != null) {
            return;
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // With no sensor service or no rotation-vector sensor, nothing is registered and listener
        // stays null, so a later init tries again.
        if (sensor == null) {
            return;
        }
        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (XE3DEngine.getInstance().isRunning()) {
                    // Passes the sensor type, the raw values array and the event time in
                    // nanoseconds.
                    nativeOnSensorChanged(event.sensor.getType(), event.values, event.timestamp);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // SENSOR_DELAY_GAME asks for the game update rate, and the system may deliver faster or
        // slower.
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public static synchronized void release() {
        if (listener != null) {
            sensorManager.unregisterListener(listener);
            listener = null;
        }
    }

    private static native void nativeOnSensorChanged(int type, float[] values, long timestamp);
}
