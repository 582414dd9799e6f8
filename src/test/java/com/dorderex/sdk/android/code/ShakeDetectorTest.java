/*
 * Drives a ShakeDetector with hand-built accelerometer events and counts how often its listener
 * fires. The three samples check that one sample inside the minimum gap is ignored, one small
 * change is ignored, and one large change after the gap counts once.
 */
package com.dorderex.sdk.android.code;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    /**
     * Raised only by the listener set in the test; JUnit makes a new instance for each test
     * method, so it starts at 0.
     */
    private int shakes;

    /**
     * Calls onSensorChanged directly with an accelerometer event, so no SensorManager registration
     * is needed.
     */
    private void sense(ShakeDetector detector, float x, float y, float z) {
        detector.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void onlyAFastChangeAfterTheMinimumIntervalIsAShake() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ShakeDetector detector = new ShakeDetector(context);
        detector.setListener(() -> shakes++);

        sense(detector, 0, 0, 0);
        // Under 50 ms after the last evaluated sample: dropped however large the change.
        sense(detector, 100, 0, 0);
        assertEquals(0, shakes);

        // The sleep puts more than 50 ms since the last evaluated sample, so only the size of the
        // change decides.
        Thread.sleep(60);
        sense(detector, 0.3f, 0.4f, 0);
        assertEquals("a slow change is no shake", 0, shakes);

        Thread.sleep(60);
        // A 200 step on x, after another gap of over 50 ms, gives exactly one shake.
        sense(detector, 200, 0, 0);
        assertEquals(1, shakes);
    }
}
