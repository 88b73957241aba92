/*
 * Detects shakes from the accelerometer and calls each registered listener. start registers this
 * object for game-rate sensor updates and returns whether registration worked. onSensorChanged
 * accepts at most one sample every 100 ms, turns the change in acceleration since the last
 * accepted sample into a speed, and fires listeners when the speed exceeds threshold. stop
 * unregisters the sensor, while listeners stay until they are removed or cleared.
 */
package com.cyvolio.share.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.FloatMath;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class ShakeDetector implements SensorEventListener {
    public interface ShakeListener {
        public void onShake();
    }

    /**
     * These start at zero, but the first event divides by the full clock time since zero, so its
     * speed is near zero.
     */
    float lastX;
    float lastY;
    float lastZ;
    long lastTimestamp;

    SensorManager sensorManager;
    Context context;

    /**
     * Compared with the scaled speed in onSensorChanged; the field is public and can be changed at
     * any time.
     */
    public int threshold = 2000;
    public boolean enabled = true;
    
    ArrayList<ShakeListener> listeners;

    public ShakeDetector(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        
        listeners = new ArrayList<ShakeListener>();
    }

    public void addListener(ShakeListener l) {
        // A listener already present, as judged by equals, is not added a second time.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(ShakeListener l) {
        listeners.remove(l);
    }

    public boolean start() {
        boolean isShakeSensorAviliable = false;

        if (sensorManager == null) {
            enabled = false;
        } else {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                // registerListener returns false when registration fails, and enabled mirrors that
                // result.
                isShakeSensorAviliable = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                enabled = isShakeSensorAviliable;
                Log.d("sensor start", "sensor = " + sensor + " isShakeSensorAviliable = " + isShakeSensorAviliable);
            } else {
                enabled = false;
            }
        }

        return enabled;
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();

        // only allow one update every 100ms.
        if ((currentTime - lastTimestamp) < 100) {
            return;
        }

        long timeDelta = currentTime - lastTimestamp;
        // Dropped events change neither the timestamp nor the stored sample, so the next accepted
        // delta covers the whole gap.
        lastTimestamp = currentTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // Speed is the magnitude of the change divided by the elapsed milliseconds times 10000:
        // deltas of (6, 8, 0) give 10, and over 100 ms that is 1000, so at 100 ms a magnitude
        // above 20 is needed to pass 2000.
        float speed = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeDelta * 10000;
        if (speed > threshold) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        // The live list is iterated, so onShake must not add or remove listeners.
        Iterator<ShakeListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onShake();
        }
    }

    public void clearListeners() {
        listeners.clear();
    }
}
