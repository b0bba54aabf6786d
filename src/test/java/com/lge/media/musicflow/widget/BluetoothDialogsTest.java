/*
 * Covers how Add speakers behaves when Bluetooth is off on a device that reports Bluetooth LE.
 * Each test starts MainActivity with the adapter disabled, opens Add speakers, and answers the
 * alert or request dialog that appears. Since Robolectric's adapter does not send state broadcasts
 * here, the bluetooth helper sends ACTION_STATE_CHANGED by hand to stand for the adapter turning
 * on or failing. The tests then read which activity was started for result and check its
 * setup_type extra. Turning Bluetooth down gives 1000, turning it on gives 1001, and a failure to
 * turn on falls back to 1000. Once the adapter goes off again, the setup screen asks again and
 * then goes on to PermissionActivity.
 */
package com.lge.media.musicflow.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MainActivityTest;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.permission.PermissionActivity;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDialogsTest {
    @Test
    public void addSpeakersAsksToTurnBluetoothOn() {
        MainActivity main = startWithBluetoothOff();
        main.openFragment(R.id.nav_add_speakers);
        // The main looper is run so the alert is showing before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1000, nextSetup(main).getIntExtra(".setup_type", -1));

        main.openFragment(R.id.nav_add_speakers);
        shadowOf(Looper.getMainLooper()).idle();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The adapter is already on after the positive button, yet no setup starts until the
        // STATE_ON broadcast below arrives.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(1001, nextSetup(main).getIntExtra(".setup_type", -1));
    }

    @Test
    public void addSpeakersGoesOnWithoutBluetoothWhenItFailsToTurnOn() {
        MainActivity main = startWithBluetoothOff();
        main.openFragment(R.id.nav_add_speakers);
        shadowOf(Looper.getMainLooper()).idle();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The dialog that shows after the positive button is the waiting dialog, which stays up
        // until a state broadcast arrives.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Turning the adapter off and broadcasting STATE_OFF stands for the attempt to turn it on
        // having failed.
        BluetoothAdapter.getDefaultAdapter().disable();
        bluetooth(BluetoothAdapter.STATE_OFF);
        // The failure closes the waiting dialog and still starts setup, but with 1000 instead of
        // 1001.
        assertFalse(progress.isShowing());
        assertEquals(1000, nextSetup(main).getIntExtra(".setup_type", -1));
    }

    @Test
    public void bleSetupAsksAgainWhenBluetoothWentOff() {
        MainActivity main = startWithBluetoothOff();
        // With the adapter on, Add speakers starts setup straight away, which is why nextSetup can
        // be called below without answering a dialog.
        BluetoothAdapter.getDefaultAdapter().enable();
        main.openFragment(R.id.nav_add_speakers);
        PrepareSetupActivity setup = Robolectric.buildActivity(PrepareSetupActivity.class, nextSetup(main)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter is turned off only after the setup screen is built, so the screen sees
        // Bluetooth go off while it is open.
        BluetoothAdapter.getDefaultAdapter().disable();

        setup.findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment request = (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag(BluetoothRequestDialog.TAG);
        press((AlertDialog) request.getDialog(), DialogInterface.BUTTON_POSITIVE);
        bluetooth(BluetoothAdapter.STATE_ON);
        // Once the adapter is on again, the setup screen starts the permission activity for
        // result.
        ShadowActivity.IntentForResult permission = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), permission.intent.getComponent().getClassName());
    }

    private static MainActivity startWithBluetoothOff() {
        // Bluetooth LE is reported as present, since these flows are taken only on such a device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().disable();
        return MainActivityTest.startAgreed();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the handlers that the button triggers have run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Android broadcasts once the adapter is on, or back off. */
    private static void bluetooth(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextSetup(Activity main) {
        ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
        // Every Add speakers path asserts here that PrepareSetupActivity was started for result
        // with request code 16.
        assertEquals(16, setup.requestCode);
        assertEquals(PrepareSetupActivity.class.getName(), setup.intent.getComponent().getClassName());
        return setup.intent;
    }
}
