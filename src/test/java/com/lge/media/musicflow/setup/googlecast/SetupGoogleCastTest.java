package com.lge.media.musicflow.setup.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Job G5: at the end of the first-run agreement, Google Cast's "learn more", and the dialog the welcome
 * step puts before adding a speaker when Wi-Fi is off.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupGoogleCastTest {
    @Test
    public void learnMoreOpensTheCastPageOnce() {
        AgreementActivity agreement = welcome();
        agreement.findViewById(android.R.id.button2).performClick();
        Intent learnMore = shadowOf(agreement).getNextStartedActivity();
        assertEquals(SetupGoogleCastActivity.class.getName(), learnMore.getComponent().getClassName());
        SetupGoogleCastActivity cast = Robolectric.buildActivity(SetupGoogleCastActivity.class, learnMore).setup().get();
        cast.findViewById(android.R.id.button2).performClick();
        Intent page = shadowOf(cast).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(cast.getString(R.string.google_cast_learn_cast_address)), page.getData());
        assertTrue(prefs().getBoolean("learn_google_cast", false));
        assertTrue(prefs().getBoolean("skip_setup_wizard", false));
        assertTrue(agreement.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
    }

    @Test
    public void addingASpeakerAsksForWifiFirst() {
        AgreementActivity agreement = welcome();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        agreement.findViewById(android.R.id.button1).performClick();
        idle();
        AlertDialog wifiDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        wifiDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(agreement).getNextStartedActivity().getAction());

        // back on Wi-Fi: adding a speaker starts
        Device.joinWifi();
        agreement.findViewById(android.R.id.button1).performClick();
        idle();
        ShadowActivity.IntentForResult setup = shadowOf(agreement).getNextStartedActivityForResult();
        assertEquals(PrepareSetupActivity.class.getName(), setup.intent.getComponent().getClassName());
    }

    /** A new user: the app opens the agreement; the terms of use and Google Cast's accepted: the welcome. */
    private static AgreementActivity welcome() {
        Device.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null
                && !AgreementActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
        }
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, next.intent).setup().get();
        if (!prefs().getBoolean("terms_of_use", false)) {
            agreement.findViewById(android.R.id.button2).performClick();
            idle();
            agreement.findViewById(android.R.id.button2).performClick();
            idle();
        }
        return agreement;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
    }
}
