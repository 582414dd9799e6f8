/*
 * Turns accelerometer readings into shake events. start registers the detector at game rate and
 * stop unregisters it. Each reading taken at least 50 ms after the last processed one is compared
 * with the stored axis values. When the scaled rate of change reaches the threshold, the device
 * vibrates and the listener is notified.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

class ShakeDetector implements SensorEventListener {
  /**
   * Compared against the scaled speed: a change of magnitude 15 over 50 ms gives 15 / 50 * 100 =
   * 30, which counts as a shake.
   */
  private static final int SHAKE_THRESHOLD = 30;
  /**
   * Readings that arrive sooner are dropped and leave the stored time and axes unchanged.
   */
  private static final int MIN_INTERVAL_MS = 50;

  private Context context;
  private SensorManager sensorManager;
  private Vibrator vibrator;
  /**
   * With time 0 and axes 0, the first reading divides by the full epoch millis, so its speed is
   * near zero and it only seeds the stored values.
   */
  private long lastUpdateTime = 0;
  private float lastX;
  private float lastY;
  private float lastZ;
  private ShakeListener listener;

  public ShakeDetector(Context context) {
    this.context = context;
    sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  public void start() {
    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        SensorManager.SENSOR_DELAY_GAME);
  }

  public void stop() {
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
  }

  public void setListener(ShakeListener listener) {
    this.listener = listener;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    long currentTime = System.currentTimeMillis();
    long diffTime = currentTime - lastUpdateTime;
    if (diffTime >= MIN_INTERVAL_MS) {
      lastUpdateTime = currentTime;
      float[] values = event.values;
      float x = values[0];
      float y = values[1];
      float z = values[2];
      float deltaX = x - lastX;
      float deltaY = y - lastY;
      float deltaZ = z - lastZ;
      lastX = x;
      lastY = y;
      lastZ = z;
      // Change of acceleration per elapsed millisecond, scaled by 100
      double speed = Math.sqrt((Math.pow(deltaX, 2) + Math.pow(deltaY, 2) + Math.pow(deltaZ, 2)))
          / diffTime
          * 100;
      if (speed >= SHAKE_THRESHOLD) {

        // The pattern waits 0 ms, vibrates for 200 ms, pauses 200 ms and vibrates 200 ms more; -1
        // means it does not repeat.
        vibrator.vibrate(new long[] {
            0, 200, 200, 200
        }, -1);
        // setListener must be called before the first shake, since the listener is used without a
        // null check.
        listener.onShake();
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  public interface ShakeListener {

    void onShake();
  }
}
