package com.lge.media.musicflow;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

/**
 * What a real phone has and Robolectric's does not: a device id.
 */
public final class Device {
    private Device() {
    }

    public static void setUp() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2b7c9e01a34d68");
    }
}
