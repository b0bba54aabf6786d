/*
 * Covers PermissionActivity's outcomes for the fine-location permission: granting it, skipping,
 * backing out, being denied with and without Android's rationale flag, and already holding it.
 * start prepares the device, builds the activity through setup and idles the main looper.
 * Robolectric does not answer permission requests by itself. answer therefore builds the result
 * intent the framework would send and dispatches it under the request's code. deny combines the
 * request button click with a denied answer.
 */
package com.lge.media.musicflow.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.lge.media.musicflow.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    @Test
    public void grantingLocationFinishesWithOk() {
        PermissionActivity activity = start();
        // button2 asks Android for the permission, and the shadow records the request that was
        // made.
        activity.findViewById(android.R.id.button2).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // The grant is set on the application before the answer arrives, so a later permission
        // check inside the activity also sees it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(activity, request, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void skipAndBackLeaveWithTheirCodes() {
        PermissionActivity skipped = start();
        skipped.findViewById(android.R.id.button1).performClick();
        assertTrue(skipped.isFinishing());
        // 810 is the result code asserted for skipping, which is distinct from both OK and
        // CANCELED.
        assertEquals(810, shadowOf(skipped).getResultCode());

        PermissionActivity cancelled = start();
        // Back arrives as a key event through dispatchKeyEvent, the path a hardware back press
        // takes.
        cancelled.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void denialOffersAppSettingsOnlyWhenAndroidStopsAsking() {
        PermissionActivity activity = start();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        deny(activity);
        // While Android would still show a rationale, a denial must not show the settings dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("permission_enable_dialog"));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        deny(activity);
        // With the rationale flag false after a denial, Android has stopped asking, so the
        // activity stays open and shows the dialog tagged permission_enable_dialog.
        assertTrue(!activity.isFinishing());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("permission_enable_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen must open on this app's own package, given as a package: URI.
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
    }

    @Test
    public void alreadyGrantedFinishesAtOnce() {
        Device.setUp();
        // The permission is granted before the activity is built, so the activity finishes during
        // setup without any click.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static PermissionActivity start() {
        Device.setUp();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Work the activity posted during setup runs here, before the test starts clicking.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The user asks for the permission and Android answers no. */
    private static void deny(PermissionActivity activity) {
        activity.findViewById(android.R.id.button2).performClick();
        answer(activity, shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's answer to a permission request, delivered as Android delivers it. */
    private static void answer(PermissionActivity activity, ShadowActivity.PermissionsRequest request, int result) {
        // Names and results go under the extras Android uses to return a permission request's
        // outcome; the results hold one entry, matching the single requested permission.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The framework uses this "who" string for permission results, so Activity routes the
        // result to onRequestPermissionsResult and not to onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
    }
}
