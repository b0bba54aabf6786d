/*
 * Registers an accelerometer with Robolectric's sensor manager, saves the shake_phone setting,
 * starts the app and listens for the local shake broadcast. It then feeds eleven strong readings
 * and returns how many broadcasts arrived. The two tests run this with the setting on and off and
 * expect exactly one broadcast and none.
 */
package com.lge.media.musicflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Shaking the phone sends the app's shake broadcast (which takes playback back from a speaker), if the user turned it on. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
    /**
     * Counts broadcasts received. JUnit creates a new instance for each test, so the count starts
     * at 0 every time.
     */
    private int shakes;

    private int shakeWith(boolean shakePhone) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor and the setting are in place before LibraryUser.start, so both exist when the
        // app starts.
        shadowOf(sensors).addSensor(accelerometer);
        app.getSharedPreferences(MediaBaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("shake_phone", shakePhone).commit();
        LibraryUser.start();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shakes++;
            }
        }, new IntentFilter(MediaBaseActivity.ACTION_PHONE_SHAKED));

        // Half a second of strong movement, sampled every 50 ms, as the accelerometer reports a shake.
        for (int i = 0; i <= 10; i++) {
            // Timestamps are in nanoseconds: i * 50,000,000 is 50 ms a step, so i from 0 to 10
            // gives 11 samples over 0 to 500 ms.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i * 50_000_000L).setValues(new float[]{15f, 15f, 15f}).build());
        }
        // LocalBroadcastManager delivers through the main looper, so idling lets the receiver run
        // before the count is read.
        LibraryUser.idle();
        return shakes;
    }

    @Test
    public void shakeIsHeardWhenTurnedOn() throws Exception {
        // The whole burst of samples yields a single broadcast, not one per sample.
        assertEquals(1, shakeWith(true));
    }

    @Test
    public void shakeIsIgnoredWhenTurnedOff() throws Exception {
        assertEquals(0, shakeWith(false));
    }
}
