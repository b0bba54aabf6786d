/*
 * Drives MainActivity under Robolectric through its first screen and its navigation choices,
 * checking which fragment, dialog or activity each choice leads to. Each test sets up device
 * state, and in most cases saved preferences, before building the activity, then drains the main
 * looper so posted work has run before the checks. Started activities are read back from the
 * activity's shadow as intents. Results are handed back by hand with receiveResult, so no second
 * activity runs on its own. The static helpers startAgreed and agree are also used by other test
 * classes in this package.
 */
package com.lge.media.musicflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lge.media.musicflow.settings.SettingsRootActivity;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithMusicCover() {
        // No agreement flags are saved here, yet the music cover fragment already exists once
        // setup() has returned, even before the looper is idled.
        Device.setUp();
        // a phone with Bluetooth LE, Bluetooth on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MusicCoverFragment"));

        // Runs the work the activity posted during setup; the service, visibility and title checks
        // below depend on it having finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getApplication() instanceof MediaApplication);
        assertTrue(MediaApplication.isInForeground());
        // Both services live in the same application object as the activity, and the media play
        // service getter returns the very same playback service instance.
        assertSame(activity.getApplication(), MediaBaseActivity.getPlaybackService().getApplication());
        assertSame(activity.getApplication(), MediaBaseActivity.getMediaRouteService().getApplication());
        assertSame(MediaBaseActivity.getPlaybackService(), MediaBaseActivity.getMediaPlayService());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MusicCoverFragment").isVisible());
        // The title is read from the custom view of the support action bar, not from the action
        // bar's own title.
        assertEquals(activity.getString(R.string.navigation_my_music_cover),
                ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void musicServersNeedWifi() {
        // With Wi-Fi off, choosing the music server section starts nothing and shows a dialog
        // instead; in this flow its negative button turns Wi-Fi on and opens the system Wi-Fi
        // settings.
        MainActivity activity = startAgreed();
        activity.openFragment(R.id.nav_music_server);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        // getNextStartedActivity takes the intent off the shadow's queue, so the later
        // assertSubActivity sees only what is started after this point.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // After Device.joinWifi, the same choice skips the dialog and opens the section in
        // SubActivity.
        Device.joinWifi();
        activity.openFragment(R.id.nav_music_server);
        assertSubActivity(activity, R.id.nav_music_server);
    }

    @Test
    public void googleCastAppsNeedASpeaker() {
        // Choosing Google Cast services first shows a dialog; its positive button starts
        // PrepareSetupActivity for a result, with request code 16 and the setup type extra checked
        // as plain values.
        MainActivity activity = startAgreed();
        activity.openFragment(R.id.nav_google_cast_services);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(16, setup.requestCode);
        assertEquals(PrepareSetupActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals(1000, setup.intent.getIntExtra(".setup_type", -1));    // no BLE: manual setup
    }

    @Test
    public void settingsRootHandsBackTheSectionChosenThere() {
        // Settings open in SettingsRootActivity for a result with request code 5. The section
        // picked in its menu comes back as the root's own result, and MainActivity then opens that
        // section.
        MainActivity activity = startAgreed();
        activity.openFragment(R.id.nav_settings);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, settings.requestCode);
        assertEquals(SettingsRootActivity.class.getName(), settings.intent.getComponent().getClassName());

        // The root is built from the exact intent MainActivity started, so it receives the same
        // extras.
        SettingsRootActivity root = Robolectric.buildActivity(SettingsRootActivity.class, settings.intent).setup().get();
        ShadowActivity.IntentForResult menu = openMenu(root);
        // The menu is told that the settings entry is the one currently selected.
        assertEquals(R.id.nav_settings, menu.intent.getIntExtra("selected_menu", -1));
        Intent chosen = new Intent().putExtra("navigation_drawer_item_position", R.id.nav_speaker_list);
        // Feeding RESULT_OK with a chosen section makes the root finish at once and pass that
        // choice on.
        shadowOf(root).receiveResult(menu.intent, Activity.RESULT_OK, chosen);
        assertTrue(root.isFinishing());
        // The root's result code and intent are relayed into MainActivity by hand, as if the
        // system delivered them for the settings request.
        shadowOf(activity).receiveResult(settings.intent, shadowOf(root).getResultCode(), shadowOf(root).getResultIntent());
        assertSubActivity(activity, R.id.nav_speaker_list);
    }

    /** A returning user: the agreement was accepted on an earlier run. */
    public static MainActivity startAgreed() {
        // The flags are saved before buildActivity, so they are already stored when the activity
        // is created.
        agree();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void agree() {
        // Device.setUp runs first. Then three flags go into the app's shared_prefs file, and
        // commit writes them synchronously, before any activity is built.
        Device.setUp();
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("skip_setup_wizard", true).putBoolean("terms_of_use", true)
                .putBoolean("agree_google_cast", true).commit();
    }

    /**
     * Clicks every ImageButton child of the activity's toolbar and returns the next activity
     * started for a result, or null if none was started.
     */
    public static ShadowActivity.IntentForResult openMenu(MediaBaseActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void assertSubActivity(MainActivity activity, int section) {
        // Takes the next started-for-result intent off the queue and expects SubActivity with
        // request code 18, carrying the given section id as navigation_drawer_item_position.
        ShadowActivity.IntentForResult sub = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(18, sub.requestCode);
        assertEquals(SubActivity.class.getName(), sub.intent.getComponent().getClassName());
        assertEquals(section, sub.intent.getIntExtra("navigation_drawer_item_position", -1));
    }
}
