/*
 * Runs the first-run agreement for a new user and checks two ways out of it. welcome() builds
 * MainActivity, picks the AgreementActivity it starts for result, and accepts the terms and Google
 * Cast when the shared preferences show they are not yet accepted. The learn-more test follows
 * button2 into SetupGoogleCastActivity and its page intent. The add-speaker test follows button1
 * through the Wi-Fi and smart Wi-Fi dialogs to PrepareSetupActivity. SystemSettings serves the
 * system settings table, so the app can read the flag that brings up the second dialog.
 */
package com.lge.media.musicflow.setup.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.setup.AgreementActivity;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * At the end of the first-run agreement, Google Cast's "learn more", and the dialog the welcome
 * step puts before adding a speaker (Wi-Fi on, the carrier's smart Wi-Fi off).
 */
@RunWith(RobolectricTestRunner.class)
public class SetupGoogleCastTest {
    @Test
    public void learnMoreOpensTheCastPageOnce() {
        AgreementActivity agreement = welcome();
        agreement.findViewById(android.R.id.button2).performClick();
        // button2 at the welcome step is learn more; the intent is taken from the started queue
        // and built into the real activity.
        Intent learnMore = shadowOf(agreement).getNextStartedActivity();
        assertEquals(SetupGoogleCastActivity.class.getName(), learnMore.getComponent().getClassName());
        SetupGoogleCastActivity cast = Robolectric.buildActivity(SetupGoogleCastActivity.class, learnMore).setup().get();
        cast.findViewById(android.R.id.button2).performClick();
        Intent page = shadowOf(cast).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(cast.getString(R.string.google_cast_learn_cast_address)), page.getData());
        // After the page opens, both flags are set and the agreement has finished with RESULT_OK.
        assertTrue(prefs().getBoolean("learn_google_cast", false));
        assertTrue(prefs().getBoolean("skip_setup_wizard", false));
        assertTrue(agreement.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
    }

    @Test
    public void addingASpeakerAsksForWifiThenForSmartWifiOff() {
        AgreementActivity agreement = welcome();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, button1 (add a speaker) shows the Wi-Fi dialog first.
        wifi.setWifiEnabled(false);
        agreement.findViewById(android.R.id.button1).performClick();
        idle();
        AlertDialog wifiDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button turns Wi-Fi on and opens the system Wi-Fi settings.
        wifiDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(agreement).getNextStartedActivity().getAction());

        // back on Wi-Fi, with the carrier's smart Wi-Fi on: its dialog; skip goes on to adding a speaker
        Device.joinWifi();
        // Registered under the authority "settings", so the app's reads of system settings go to
        // SystemSettings.query; with lgupho_enabled at 1, the second tap brings up the smart Wi-Fi
        // dialog.
        Robolectric.setupContentProvider(SystemSettings.class, "settings");
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "lgupho_enabled", 1);
        agreement.findViewById(android.R.id.button1).performClick();
        idle();
        AlertDialog smartWifi = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be a new one, not the Wi-Fi dialog from before, and it must be
        // showing.
        assertTrue(smartWifi != wifiDialog && smartWifi.isShowing());
        // The neutral button is skip, after which PrepareSetupActivity is started for result.
        smartWifi.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowActivity.IntentForResult setup = shadowOf(agreement).getNextStartedActivityForResult();
        assertEquals(PrepareSetupActivity.class.getName(), setup.intent.getComponent().getClassName());
    }

    /** The phone's system settings table, as Android's settings provider serves it (name = ? queries). */
    public static final class SystemSettings extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Serves the name = ? form only: args[0] is the setting's name, so at least one selection
         * argument is needed. Projection, selection and sort order are ignored, and the result has
         * one name and value row when the setting is set and no rows otherwise.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"name", "value"});
            String value = Settings.System.getString(getContext().getContentResolver(), args[0]);
            if (value != null) {
                cursor.addRow(new Object[] {args[0], value});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes through this provider are not served: insert returns null, and delete and update
         * report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A new user: the app opens the agreement; the terms of use and Google Cast's accepted: the welcome. */
    private static AgreementActivity welcome() {
        Device.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity may start several activities for result; the loop drops each one until it
        // reaches the AgreementActivity's intent.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null
                && !AgreementActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
        }
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, next.intent).setup().get();
        // On a fresh run terms_of_use is unset: the first button2 accepts the terms of use, the
        // second accepts Google Cast, leaving the welcome step on screen.
        if (!prefs().getBoolean("terms_of_use", false)) {
            agreement.findViewById(android.R.id.button2).performClick();
            idle();
            agreement.findViewById(android.R.id.button2).performClick();
            idle();
        }
        return agreement;
    }

    /**
     * Runs all main-looper work due now, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
    }
}
