/*
 * Drives the app in Robolectric from the main screen to the Date and time, General, Google Cast
 * and Advanced settings screens, and checks the results in Speaker objects, shared preferences or
 * started intents. Each test reaches its screen through SettingsUser.open and SettingsUser.row,
 * then acts on the fragment that SettingsUser.shown returns. Tests that need speakers keep them in
 * the speakers field and start MainActivity with them. Activities the app starts are only recorded
 * as intents, so tests take those intents from Robolectric and build the activities themselves.
 */
package com.lge.media.musicflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.settings.advanced.AdvancedActivity;
import com.lge.media.musicflow.settings.advanced.AutoPlayHelpFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.net.InetAddress;
import java.util.List;
import java.util.TimeZone;

import speaker.Speaker;
import speaker.Speakers;

/** General settings, date and time to the speakers and Google Cast pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MoreSettingsTest {
    /**
     * Only the speaker tests set this. JUnit creates a new instance for each test, so the field is
     * still null when leave runs after the shake and Google Cast tests.
     */
    private Speakers speakers;

    /**
     * Runs after every test, including one that failed an assertion, so SpeakerUser.leave always
     * receives that test's speakers.
     */
    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void timeZoneChosenByHandGoesToEverySpeaker() throws Exception {
        speakers = Speakers.start(2);
        SettingsActivity settings = SettingsUser.row(SettingsUser.open(SpeakerUser.start(speakers)), R.string.settings_date_time);
        View screen = SettingsUser.shown(settings).getView();
        // The automatic time zone row is tapped before the set time zone row, and that second tap
        // opens the zone dialog read below.
        SpeakerUser.tapRow(screen, settings.getString(R.string.date_time_automatic_time_zone));
        SpeakerUser.tapRow(screen, settings.getString(R.string.date_time_set_time_zone));
        AlertDialog zones = LibraryUser.dialog();
        ListView list = zones.findViewById(android.R.id.list);
        // Each list item is a TimeZone. Only the item whose ID is Asia/Tokyo is clicked, so at
        // most one zone is chosen.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Asia/Tokyo".equals(((TimeZone) list.getItemAtPosition(i)).getID())) {
                list.performItemClick(null, i, i);
            }
        }
        zones.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LibraryUser.idle();
        // After confirming and idling, the screen's texts must name the chosen zone even before
        // anything reaches the speakers.
        assertTrue(SpeakerUser.texts(screen).toString().contains("Asia/Tokyo"));

        // leaving the screen sends the zone to every speaker
        SettingsUser.back(settings);
        // Every speaker is waited for on its own, so the test fails if either of the two never
        // reports Asia/Tokyo.
        for (Speaker speaker : speakers.all()) {
            SpeakerUser.waitFor(() -> "Asia/Tokyo".equals(speaker.getTimeZone()));
        }
    }

    @Test
    public void shakeGestureTurnedOnIsFollowed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow SensorManager before MainActivity starts, so it
        // is already there if the app asks for one.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity main = LibraryUser.start();
        // A one-element array lets the anonymous receiver count broadcasts, because a captured
        // local int would have to be effectively final.
        int[] shakes = {0};
        // The receiver listens on the app's LocalBroadcastManager, so only broadcasts sent through
        // that same manager are counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shakes[0]++;
            }
        }, new IntentFilter(MediaBaseActivity.ACTION_PHONE_SHAKED));

        SettingsActivity settings = SettingsUser.row(SettingsUser.open(main), R.string.settings_general);
        SpeakerUser.tapRow(SettingsUser.shown(settings).getView(), settings.getString(R.string.auto_music_play_gesture));
        // Tapping the gesture row must store true under shake_phone; false is only the default for
        // a missing key.
        assertTrue(app.getSharedPreferences(MediaBaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean("shake_phone", false));
        // Eleven readings are sent (i from 0 to 10), 50 ms apart in nanosecond timestamps from 0
        // to 500,000,000. Each reading is 15 on every axis, a magnitude of about 26 m/s² against
        // gravity's 9.8.
        for (int i = 0; i <= 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i * 50_000_000L).setValues(new float[]{15f, 15f, 15f}).build());
        }
        LibraryUser.idle();
        // At least one shake broadcast must arrive; the exact count is not checked.
        assertTrue(shakes[0] > 0);
    }

    @Test
    public void googleCastPagesOpen() throws Exception {
        MainActivity main = LibraryUser.start();
        SettingsActivity settings = SettingsUser.row(SettingsUser.open(main), R.string.settings_google_cast);
        SpeakerUser.tapRow(SettingsUser.shown(settings).getView(), settings.getString(R.string.google_cast_setting_learn_more));
        // browsed() removes the VIEW intent from the queue, so the later check sees only the
        // intent started after it.
        assertEquals(settings.getString(R.string.google_cast_learn_cast_address), browsed());

        // The legal row shows its own page, whose terms of service row starts the second VIEW
        // intent. onBackPressed and idle then run before the groups row is used.
        SpeakerUser.tapRow(SettingsUser.shown(settings).getView(), settings.getString(R.string.google_cast_setting_legal));
        SpeakerUser.tapRow(SettingsUser.shown(settings).getView(), settings.getString(R.string.google_cast_setting_terms_of_service));
        assertEquals(settings.getString(R.string.google_cast_terms_of_service_address), browsed());
        settings.onBackPressed();
        LibraryUser.idle();

        // groups -> how to cast to a group -> the Google Home app, when the phone has it
        PackageInfo home = new PackageInfo();
        // The package is installed with an enabled ApplicationInfo and given a ResolveInfo for a
        // MAIN/LAUNCHER intent limited to that package. A launcher query for it then finds an
        // activity named after the package plus .Main.
        home.packageName = "com.google.android.apps.chromecast.app";
        home.applicationInfo = new ApplicationInfo();
        home.applicationInfo.packageName = home.packageName;
        home.applicationInfo.enabled = true;
        shadowOf(settings.getPackageManager()).installPackage(home);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(home.packageName);
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(launcher,
                org.robolectric.shadows.ShadowResolveInfo.newResolveInfo("Google Home", home.packageName, home.packageName + ".Main"));
        SpeakerUser.tapRow(SettingsUser.shown(settings).getView(), settings.getString(R.string.google_cast_setting_groups));
        SpeakerUser.tapRow(SettingsUser.shown(settings).getView(), settings.getString(R.string.google_cast_setting_how_to_cast_to_a_group));
        // button1 on the how-to page must start an activity of the package installed above.
        SettingsUser.shown(settings).getView().findViewById(android.R.id.button1).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent may name its target either by package or by component, and both forms
        // are accepted.
        assertEquals(home.packageName, started.getPackage() != null ? started.getPackage() : started.getComponent().getPackageName());
    }

    @Test
    public void meshChannelChangedOnTheSpeakers() throws Exception {
        speakers = new Speakers();
        speakers.add(new Speaker(InetAddress.getByName("127.0.0.2"), "Hall", "NP8540", 1, false).wired());
        SettingsActivity settings = SettingsUser.row(SettingsUser.open(SpeakerUser.start(speakers)), R.string.settings_advanced);
        View screen = SettingsUser.shown(settings).getView();
        // The screen must first show the speaker's current channel, 1 ch, and only then is the
        // channel row tapped.
        SpeakerUser.waitFor(() -> SpeakerUser.texts(screen).contains("1 ch"));
        screen.findViewById(R.id.mesh_network_channel_layout).performClick();
        // Robolectric only records the started intent, so AdvancedActivity is built from that
        // intent and taken through setup.
        Intent channel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class, channel).setup().get();
        LibraryUser.idle();
        ListView channels = advanced.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(android.R.id.list);
        // The channel list fills in after the activity is set up, so the test waits for the 6ch
        // row before tapping it.
        SpeakerUser.waitFor(() -> SpeakerUser.texts(channels).contains("6ch (2.4 GHz)"));
        SpeakerUser.tapRow(channels, "6ch (2.4 GHz)");
        // The tap must reach the speaker, whose mesh channel becomes 6. After that, the in-use
        // label must directly follow the 6ch text in the list's texts.
        SpeakerUser.waitFor(() -> speakers.get(0).getMeshChannel() == 6);
        // the list asks again and shows the channel in use
        SpeakerUser.waitFor(() -> SpeakerUser.texts(channels).indexOf(advanced.getString(R.string.mesh_network_in_use))
                == SpeakerUser.texts(channels).indexOf("6ch (2.4 GHz)") + 1);
    }

    @Test
    public void autoMusicPlayTurnedOnExplainedAndAdjusted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Before the screen opens, Bluetooth LE is declared present, the default adapter is
        // switched on and the location and Bluetooth permissions are granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        speakers = Speakers.start(1);
        SettingsActivity settings = SettingsUser.row(SettingsUser.open(SpeakerUser.start(speakers)), R.string.settings_advanced);
        View screen = SettingsUser.shown(settings).getView();
        // findViewById returns the first view with the setting_switch ID on the advanced screen.
        // Clicking it must store true under seamless_play.enabled.
        screen.findViewById(R.id.setting_switch).performClick();
        SharedPreferences preferences = app.getSharedPreferences(MediaBaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("seamless_play.enabled", false));

        // how it works
        screen.findViewById(R.id.auto_music_play_contents_layout).performClick();
        // The help row starts an AdvancedActivity whose container must hold AutoPlayHelpFragment.
        AdvancedActivity help = Robolectric.buildActivity(AdvancedActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AutoPlayHelpFragment);

        // sensitivity: the slider sets the signal level at which music follows the phone
        screen.findViewById(R.id.auto_music_play_adjust_layout).performClick();
        AdvancedActivity adjust = Robolectric.buildActivity(AdvancedActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        LibraryUser.idle();
        SeekBar sensitivity = adjust.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.sensitivity);
        sensitivity.setProgress(0);
        // The threshold is read back after each of the two positions. Progress 0 must give -27 and
        // progress 12 must give -63, a gap of 36 over 12 steps; positions in between are not
        // checked.
        int weakest = preferences.getInt("seamless_play.rssi_threshold", 0);
        sensitivity.setProgress(12);
        int strongest = preferences.getInt("seamless_play.rssi_threshold", 0);
        assertEquals(List.of(-27, -63), List.of(weakest, strongest));
    }

    /** The page the browser was asked to show last. */
    private static String browsed() {
        // Each call removes the next intent from Robolectric's queue of started activities, so
        // successive calls see pages in the order they were opened.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
