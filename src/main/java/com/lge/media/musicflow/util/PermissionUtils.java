/*
 * Answers runtime-permission checks for storage and location, choosing which permission to test
 * from the running API level; every check uses the application context.
 */
package com.lge.media.musicflow.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {
    public static boolean locationAllowed = false;
    public static boolean storageAllowed = false;

    public static boolean hasStoragePermission(Context context) {
        // Below API 16 there is no such permission to check, so storage counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || android.support.v4.content.ContextCompat.checkSelfPermission(context.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context.getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Context context) {
        // From API 29 fine location is required, while older releases accept coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hasFineLocationPermission(context);
        }
        return hasCoarseLocationPermission(context);
    }
}
