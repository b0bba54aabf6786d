/*
 * Drives the app's update check end to end under Robolectric. A local update server is started,
 * speakers are added to a Speakers set, and MainActivity is launched through SpeakerUser. The
 * first test follows the speaker update guide into SettingsActivity's update list and through the
 * speaker update dialog. The static UpdateVersionCheckAPI.mUpdateVersion outlives any one
 * activity, so it is cleared before and after each test. A second test turns on developer mode
 * through shared preferences to get the app update guide. A third sets the static fields directly,
 * testing the version comparison with no server.
 */
package com.lge.media.musicflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.settings.updates.dialog.UpdateSettingFragment;
import com.lge.media.musicflow.settings.updates.items.UpdateVersion;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

import speaker.Speaker;
import speaker.Speakers;
import standin.online.OnlineServer;

/**
 * The app's and the speakers' versions are checked against the update server (stubs/online's
 * UpdateService) when the app starts; the speaker update guide leads to the updates screen, where the
 * outdated speaker is updated and followed through the speaker's progress notices to the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class UpdateTest {
    /**
     * Set by the tests that start speakers and handed to SpeakerUser.leave after every test; the
     * comparison test never sets it, so it stays null there.
     */
    private Speakers speakers;

    /** A new process of the app: no version check has run yet. */
    @Before
    public void newProcess() {
        UpdateVersionCheckAPI.mUpdateVersion = null;
    }

    @After
    public void leave() {
        // Runs after every test, including the comparison test, which never started the server.
        OnlineServer.stop();
        SpeakerUser.leave(speakers);
        // the check's result lives as long as the app's process, which ends here
        UpdateVersionCheckAPI.mUpdateVersion = null;
    }

    @Test
    public void outdatedSpeakerIsFoundAndUpdated() throws Exception {
        OnlineServer.start();
        speakers = new Speakers();
        // The two speakers differ in address, name, model and the last flag; the update list below
        // must mark Study as needing an update and Kitchen as on the latest version.
        Speaker study = speakers.add(new Speaker(InetAddress.getByName("127.0.0.2"), "Study", "NP8740", 1, false));
        Speaker kitchen = speakers.add(new Speaker(InetAddress.getByName("127.0.0.3"), "Kitchen", "NP8540", 1, true));
        MainActivity main = SpeakerUser.start(speakers);

        // the guide the app shows when a speaker has newer firmware: Update opens the updates screen
        SpeakerUser.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("speaker_update_guide_dialog") != null);
        // The waitFor lambda only checks that the fragment exists, so the dialog is looked up
        // again here, and pending work is idled before its button is read.
        DialogFragment guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("speaker_update_guide_dialog");
        LibraryUser.idle();
        ((AlertDialog) guide.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LibraryUser.idle();
        // The guide's positive button starts a new activity; the intent is captured from the
        // application shadow and must carry position_for_direct 6.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(6, next.getIntExtra("position_for_direct", -1));
        // Robolectric does not launch started activities by itself, so SettingsActivity is built
        // by hand from the captured intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        LibraryUser.idle();
        assertTrue(SettingsUser.shown(settings) instanceof UpdateSettingFragment);
        View screen = SettingsUser.shown(settings).getView();
        // The same value the comparison test below uses as mAppVersion.
        assertEquals("5.3.31", ((TextView) screen.findViewById(R.id.app_version_textview)).getText().toString());
        ListView list = screen.findViewById(android.R.id.list);
        // Rows appear only after the speakers answer, so the test polls until both names are
        // listed before reading their status texts.
        SpeakerUser.waitFor(() -> SpeakerUser.texts(list).containsAll(java.util.List.of("Study", "Kitchen")));
        assertEquals(settings.getString(R.string.need_to_update), status(list, "Study"));
        assertEquals(settings.getString(R.string.latest_version), status(list, "Kitchen"));

        // update: the speaker downloads, installs and says it is done
        View update = screen.findViewById(R.id.speaker_update_imageview);
        SpeakerUser.waitFor(() -> update.getVisibility() == View.VISIBLE);
        update.performClick();
        LibraryUser.idle();
        // The update dialog's title view changes as progress notices arrive; the wait ends when it
        // reads the updated string.
        AlertDialog progress = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("update_dialog")).getDialog();
        TextView state = progress.findViewById(R.id.setting_list_item_title);
        SpeakerUser.waitFor(() -> settings.getString(R.string.updated).contentEquals(state.getText()));
        // Only Study's firmware changed, to the newer build; Kitchen keeps the firmware it already
        // had.
        assertEquals("4.915.20000.C", study.getFirmware());
        assertEquals("4.912.10000.C", kitchen.getFirmware());
        // The positive button is enabled once the update is done, and pressing it finishes the
        // settings screen.
        assertTrue(progress.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LibraryUser.idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void developerModeChecksTheAdminChannelAndOffersTheNewerApp() throws Exception {
        OnlineServer.start();
        speakers = Speakers.start(1);
        RuntimeEnvironment.getApplication().getSharedPreferences(MediaBaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(".developer.enabled", true).commit();
        MainActivity main = SpeakerUser.start(speakers);
        SpeakerUser.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("app_update_guide_dialog") != null);
        DialogFragment guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("app_update_guide_dialog");
        LibraryUser.idle();
        ((AlertDialog) guide.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LibraryUser.idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.lge.media.musicflow", store.getDataString());
    }

    /** The status a row of the updates list shows. */
    private static String status(ListView list, String name) {
        // LibraryUser.find gives the view holding the name, which may sit deep inside the row;
        // climbing parents up to the list's direct child yields the whole row, where the status
        // text view lives.
        View row = LibraryUser.find(list, name);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return ((TextView) row.findViewById(R.id.setting_list_option_text_first)).getText().toString();
    }

    @Test
    public void appVersionsAreComparedPartByPartAsNumbers() {
        // Setting the static fields directly means no server or activity is needed; each fromJson
        // call replaces the parsed server answer.
        UpdateVersionCheckAPI.mAppVersion = "5.3.31";
        UpdateVersionCheckAPI.mUpdateVersion = AsyncSocketManager.fromJson("{\"ver\":\"1\",\"user\":{\"android\":\"5.10.0\"}}", UpdateVersion.class);
        // 5.10.0 against 5.3.31: the second parts compare as 10 > 3, so an update is needed,
        // although "5.10" sorts before "5.3" as text.
        assertTrue(UpdateVersionCheckAPI.needToUpdateApplication());
        UpdateVersionCheckAPI.mUpdateVersion = AsyncSocketManager.fromJson("{\"ver\":\"1\",\"user\":{\"android\":\"5.3.4\"}}", UpdateVersion.class);
        // 5.3.4 against 5.3.31: the third parts compare as 4 < 31, so no update is needed,
        // although "4" sorts after "31" as text.
        assertFalse(UpdateVersionCheckAPI.needToUpdateApplication());
        UpdateVersionCheckAPI.mUpdateVersion = AsyncSocketManager.fromJson("{\"ver\":\"1\",\"user\":{\"android\":\"5.3.31\"}}", UpdateVersion.class);
        // An equal version needs no update.
        assertFalse(UpdateVersionCheckAPI.needToUpdateApplication());
        // the admin channel (developer mode) reads its own block
        UpdateVersionCheckAPI.mUpdateVersion = AsyncSocketManager.fromJson("{\"ver\":\"1\",\"user\":{\"android\":\"5.3.31\"},\"admin\":{\"android\":\"5.4.0\"}}", UpdateVersion.class);
        // With isAdmin set, the admin block's 5.4.0 is compared instead of the user block's
        // 5.3.31, which alone would need no update.
        UpdateVersionCheckAPI.mUpdateVersion.isAdmin = true;
        assertTrue(UpdateVersionCheckAPI.needToUpdateApplication());
    }
}
