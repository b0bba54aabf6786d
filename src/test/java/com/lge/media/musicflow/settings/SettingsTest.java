/*
 * Checks the settings root list in Robolectric: each row opens the screen it names, and the rows
 * that need a speaker show a dialog when none is present. It also checks that the privacy policy
 * row opens a web page and that developer mode turns on after 21 taps on the app version. Tests
 * open the root with SettingsUser.open and a row with SettingsUser.row, then inspect the fragment
 * in the container. Developer mode is read from the developer.enabled preference through
 * preferences(), and its timing rule is tested by advancing the main looper clock between taps.
 */
package com.lge.media.musicflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.bleseamless.SpeakerModel;
import com.lge.media.musicflow.settings.developer.DeveloperSettingsFragment;
import com.lge.media.musicflow.settings.developer.MediaRouteListFragment;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.settings.advanced.AdvancedSettingsFragment;
import com.lge.media.musicflow.settings.alarm.AlarmTimerFragment;
import com.lge.media.musicflow.settings.general.GeneralSettingsFragment;
import com.lge.media.musicflow.settings.googlecast.GoogleCastFragment;
import com.lge.media.musicflow.settings.opensource.OpenSourceLicensesFragment;
import com.lge.media.musicflow.settings.speaker.SpeakerListFragment;
import com.lge.media.musicflow.settings.timezone.RoomSettingsFragment;
import com.lge.media.musicflow.settings.updates.dialog.UpdateSettingFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import speaker.Speakers;

/** The root list opens each screen; licences and developer mode, against stand-in speakers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsTest {
    /**
     * Stays null in tests that start the app without speakers.
     */
    private Speakers speakers;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void eachRowOfTheRootListOpensItsScreen() throws Exception {
        speakers = Speakers.start(2);
        SettingsRootActivity root = SettingsUser.open(SpeakerUser.start(speakers));
        // Each pair holds a row title and the fragment class that SettingsActivity must show for
        // it, in the order the rows are tapped.
        Object[][] rows = {{R.string.settings_general, GeneralSettingsFragment.class},
                {R.string.settings_speakers, SpeakerListFragment.class},
                {R.string.settings_alarm_and_timer, AlarmTimerFragment.class},
                {R.string.settings_date_time, RoomSettingsFragment.class},
                {R.string.settings_advanced, AdvancedSettingsFragment.class},
                {R.string.settings_google_cast, GoogleCastFragment.class},
                {R.string.settings_updates, UpdateSettingFragment.class},
                {R.string.open_source_licenses, OpenSourceLicensesFragment.class}};
        SettingsActivity settings = null;
        // After the loop, settings holds the last screen opened, the open source licences, which
        // the next check reads.
        for (Object[] row : rows) {
            settings = SettingsUser.row(root, (Integer) row[0]);
            assertEquals(row[1], SettingsUser.shown(settings).getClass());
        }
        // The licences of the open source software the app uses
        assertTrue(SpeakerUser.texts(SettingsUser.shown(settings).getView()).toString().contains("Apache License 2.0"));
        // The privacy policy row opens no settings screen; it starts a VIEW intent for the privacy
        // policy link.
        SpeakerUser.tapRow(root.findViewById(android.R.id.list), root.getString(R.string.settings_privacy_policy));
        Intent browser = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(root.getString(R.string.privacy_policy_link), browser.getDataString());
    }

    @Test
    public void speakerScreensNeedASpeaker() throws Exception {
        // The app is started through LibraryUser rather than SpeakerUser, so it has no speakers.
        SettingsRootActivity root = SettingsUser.open(LibraryUser.start());
        for (int title : new int[] {R.string.settings_speakers, R.string.settings_alarm_and_timer, R.string.settings_advanced}) {
            SpeakerUser.tapRow(root.findViewById(android.R.id.list), root.getString(title));
            // Every intent started by the tap is taken from the queue, and none may target
            // SettingsActivity. The loop ends when the queue is empty.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                assertFalse(SettingsActivity.class.getName().equals(started.getComponent().getClassName()));
            }
            assertEquals(root.getString(R.string.no_speaker_description),
                    ((TextView) LibraryUser.dialog().findViewById(android.R.id.message)).getText().toString());
            // The negative button closes the dialog before the next row is tapped.
            LibraryUser.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void developerSettingsAfterTwentyOneTapsOnTheAppVersion() throws Exception {
        speakers = Speakers.start(2);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = SpeakerUser.start(speakers);
        SettingsActivity updates = SettingsUser.row(SettingsUser.open(main), R.string.settings_updates);
        View version = SettingsUser.shown(updates).getView().findViewById(R.id.app_version_layout);
        // All 21 taps happen without advancing the looper clock, so every gap between them is
        // zero.
        for (int i = 0; i < 21; i++) {
            version.performClick();
        }
        assertTrue(preferences().getBoolean(".developer.enabled", false));

        // the settings list opened again has the developer row, after the others
        SettingsRootActivity root = SettingsUser.open(main);
        ListView rows = root.findViewById(android.R.id.list);
        // The developer row must be at adapter index 9, the tenth item in the list.
        assertEquals("Developer", rows.getAdapter().getItem(9));
        SettingsActivity developer = SettingsUser.row(root, "Developer");
        assertTrue(SettingsUser.shown(developer) instanceof DeveloperSettingsFragment);

        // route dump: the routes the app holds
        SpeakerUser.tapRow(SettingsUser.shown(developer).getView(), "Media route information");
        assertTrue(SettingsUser.shown(developer) instanceof MediaRouteListFragment);
        View routes = SettingsUser.shown(developer).getView();
        SpeakerUser.waitFor(() -> SpeakerUser.texts(routes).containsAll(List.of("Speaker 1", "Speaker 2")));
        developer.onBackPressed();
        LibraryUser.idle();

        // raw discovery: every speaker that answers, with its details, and its test tone
        SpeakerUser.tapRow(SettingsUser.shown(developer).getView(), "Speakers on network");
        View found = SettingsUser.shown(developer).getView();
        SpeakerUser.waitFor(() -> SpeakerUser.texts(found).containsAll(List.of("Speaker 1", "Speaker 2")));
        View row = LibraryUser.find(found, "Speaker 2");
        // The name's text view sits inside the row layout. Climbing parents until the next parent
        // is the ListView yields the row, and its test tone button is then clicked.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.list_item_test_tone_button).performClick();
        // Only the second speaker, at index 1, must receive TEST_TONE, and exactly once.
        SpeakerUser.waitFor(() -> speakers.get(1).received("TEST_TONE").size() == 1);
        developer.onBackPressed();
        LibraryUser.idle();

        // BLE whitelist: on for the Music Flow models
        SpeakerUser.tapRow(SettingsUser.shown(developer).getView(), "Music Flow model list");
        // The whitelist flag is read through static SpeakerModel methods, so its value from before
        // is set back at the end of the test.
        boolean before = SpeakerModel.isWhitelistOnly();
        SettingsUser.shown(developer).getView().findViewById(R.id.setting_description_layout).performClick();
        assertEquals(!before, SpeakerModel.isWhitelistOnly());
        SpeakerModel.setWhitelistOnly(before);
    }

    @Test
    public void developerModeNeedsTwentyOneTapsEachWithinOneAndAHalfSeconds() throws Exception {
        Device.setUp();
        // The updates screen is built directly with position_for_direct 6, skipping the root list.
        SettingsActivity updates = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("position_for_direct", 6))
                .setup().get();
        View version = SettingsUser.shown(updates).getView().findViewById(R.id.app_version_layout);
        for (int i = 0; i < 20; i++) {
            version.performClick();
        }
        // Twenty taps, then 1600 ms of main looper time, just over 1.5 s, then one more tap:
        // developer mode must stay off, so the gap has to reset the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        version.performClick();
        assertFalse(preferences().getBoolean(".developer.enabled", false));
        // These 19 taps, each followed by 1400 ms, plus the tap after the long gap make 20 taps in
        // a row. Developer mode stays off until the next tap, the 21st.
        for (int i = 0; i < 19; i++) {
            version.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        }
        assertFalse(preferences().getBoolean(".developer.enabled", false));
        version.performClick();
        assertTrue(preferences().getBoolean(".developer.enabled", false));
    }

    /**
     * Opens the preference file the app uses, MediaBaseActivity.SHARED_PREFERENCES, in private
     * mode.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MediaBaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }
}
