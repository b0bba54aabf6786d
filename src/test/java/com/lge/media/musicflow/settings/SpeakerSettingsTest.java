/*
 * Opens the settings screen of a speaker created in the test, taps each setting and waits until
 * that Speaker object reports the change. One test covers a speaker and the other a sound bar,
 * including checks on rows each kind should or should not show. open walks to the speaker's screen
 * and returns its SettingsActivity. list, backTo and slide are shared helpers for reading the
 * current setting list, returning to it after a choice screen, and setting a level dialog.
 */
package com.lge.media.musicflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.musicflow.LibraryUser;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.settings.speaker.SpeakerSettingFragment;
import com.lge.media.musicflow.setup.soundbar.SoundBarActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

import speaker.Speaker;
import speaker.Speakers;

/**
 * Settings -> Speakers -> one speaker: each setting the screen offers is read from the speaker,
 * and a change goes to the speaker (stubs/speaker) and shows in its state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class SpeakerSettingsTest {
    private Speakers speakers;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    /** Settings -> Speakers -> the speaker's row: its settings screen, once the speaker's settings came. */
    private static SettingsActivity open(Speakers speakers, String name) throws Exception {
        // The speaker list fills in after the screen opens, so the row is tapped only once the
        // name appears. The tap must replace the list with SpeakerSettingFragment inside the same
        // SettingsActivity.
        SettingsActivity settings = SettingsUser.row(SettingsUser.open(SpeakerUser.start(speakers)), R.string.settings_speakers);
        ListView list = SettingsUser.shown(settings).getView().findViewById(android.R.id.list);
        SpeakerUser.waitFor(() -> SpeakerUser.texts(list).contains(name));
        SpeakerUser.tapRow(list, name);
        assertTrue(SettingsUser.shown(settings) instanceof SpeakerSettingFragment);
        return settings;
    }

    /**
     * Looks up the list on whatever fragment is shown at the moment of the call, so callers get
     * the current view after the screen changes.
     */
    private static ListView list(SettingsActivity settings) {
        return SettingsUser.shown(settings).getView().findViewById(android.R.id.list);
    }

    @Test
    public void speakerSettingsAreReadAndChangedOnTheSpeaker() throws Exception {
        speakers = new Speakers();
        Speaker one = speakers.add(new Speaker(InetAddress.getByName("127.0.0.2"), "Kitchen", "NP8540", 1, false));
        SettingsActivity settings = open(speakers, "Kitchen");
        ListView list = list(settings);
        // The test waits for the drc row before tapping anything, so the setting rows are shown
        // first.
        SpeakerUser.waitFor(() -> SpeakerUser.texts(list).contains(settings.getString(R.string.drc)));

        // Each pair maps a row title to the speaker's setting key. The wait is for a value
        // different from the one read before the tap, so the check holds whichever state the
        // speaker starts in.
        for (Object[] toggle : new Object[][] {{R.string.led_indicator, "ledset"}, {R.string.auto_power, "autopower"},
                {R.string.auto_volume, "autovol"}, {R.string.drc, "drc"}, {R.string.night_mode, "nightmode"},
                {R.string.bt_stand_by_mode, "btstandby"}, {R.string.bt_connect_limit, "limit_bt_conn"}}) {
            String key = (String) toggle[1];
            boolean before = one.getSetting(key).getAsBoolean();
            SpeakerUser.tapRow(list, settings.getString((Integer) toggle[0]));
            SpeakerUser.waitFor(() -> one.getSetting(key).getAsBoolean() != before);
        }

        // Sharing usage data with Google Cast (as read from the speaker), switched
        boolean sharing = one.isUsageSharing();
        SpeakerUser.tapRow(list, settings.getString(R.string.share_usage_date));
        SpeakerUser.waitFor(() -> one.isUsageSharing() != sharing);

        // rename: the name dialog
        SpeakerUser.tapRow(list, settings.getString(R.string.rename));
        ((EditText) LibraryUser.dialog().findViewById(R.id.speaker_name_edit)).setText("Living room");
        LibraryUser.dialogButton(AlertDialog.BUTTON_POSITIVE);
        SpeakerUser.waitFor(() -> "Living room".equals(one.getName()));

        // Bluetooth party mode: the mode dialog, the second mode (party) checked
        SpeakerUser.tapRow(list, settings.getString(R.string.bt_party));
        // The checkbox in the second mode row, at index 1, is clicked before confirming, and
        // btparty must then read true.
        ListView modes = LibraryUser.dialog().findViewById(android.R.id.list);
        ((CheckBox) modes.getChildAt(1).findViewById(R.id.delete_checkbox)).performClick();
        LibraryUser.dialogButton(AlertDialog.BUTTON_POSITIVE);
        SpeakerUser.waitFor(() -> one.getSetting("btparty").getAsBoolean());

        // IP information and system version, as the speaker tells them
        SpeakerUser.tapRow(list, settings.getString(R.string.ip_information));
        assertTrue(SpeakerUser.texts(LibraryUser.dialog().getWindow().getDecorView()).contains("IPv4 : 127.0.0.2"));
        LibraryUser.dialogButton(AlertDialog.BUTTON_POSITIVE);
        SpeakerUser.tapRow(list, settings.getString(R.string.system_version));
        TextView version = LibraryUser.dialog().findViewById(R.id.dialog_body_text);
        // The version text is waited for rather than asserted at once, because the dialog may fill
        // it in after it opens.
        SpeakerUser.waitFor(() -> version.getText().toString().contains("4.912.10000.C"));
        LibraryUser.dialogButton(AlertDialog.BUTTON_POSITIVE);

        // initialization: the speaker is reset and unregistered, the screen closes
        SpeakerUser.tapRow(list, settings.getString(R.string.initialization));
        LibraryUser.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // After initialization the name must go back to NP8540, the model string the speaker was
        // created with, and the screen must stop showing SpeakerSettingFragment.
        SpeakerUser.waitFor(() -> "NP8540".equals(one.getName()));
        SpeakerUser.waitFor(() -> !(SettingsUser.shown(settings) instanceof SpeakerSettingFragment));
    }

    @Test
    public void soundBarSettingsAreReadAndChangedOnTheSoundBar() throws Exception {
        speakers = new Speakers();
        Speaker bar = speakers.add(new Speaker(InetAddress.getByName("127.0.0.2"), "TV", "LAS750M", 2, true));
        SettingsActivity settings = open(speakers, "TV");
        ListView list = list(settings);
        // The woofer level row shows that the sound bar's rows are listed, and the Bluetooth party
        // row must not be among them.
        SpeakerUser.waitFor(() -> SpeakerUser.texts(list).contains(settings.getString(R.string.woofer_level)));
        assertFalse(SpeakerUser.texts(list).contains(settings.getString(R.string.bt_party)));

        for (Object[] toggle : new Object[][] {{R.string.auto_display, "autodisplay"}, {R.string.tv_remote, "tvremote"}}) {
            String key = (String) toggle[1];
            SpeakerUser.tapRow(list, settings.getString((Integer) toggle[0]));
            // Here each wait is for true rather than for a change, so each tap must leave its
            // setting on.
            SpeakerUser.waitFor(() -> bar.getSetting(key).getAsBoolean());
        }
        // the level dialogs send the level where the slider is let go
        SpeakerUser.tapRow(list, settings.getString(R.string.av_sync));
        // The three level dialogs are set to 12, 20 and 4, and the same ints must come back from
        // avsync, wooferlevel and rearboxlevel.
        slide(12);
        SpeakerUser.waitFor(() -> bar.getSetting("avsync").getAsInt() == 12);
        SpeakerUser.tapRow(list, settings.getString(R.string.woofer_level));
        slide(20);
        SpeakerUser.waitFor(() -> bar.getSetting("wooferlevel").getAsInt() == 20);
        SpeakerUser.tapRow(list, settings.getString(R.string.rear_box_level));
        slide(4);
        SpeakerUser.waitFor(() -> bar.getSetting("rearboxlevel").getAsInt() == 4);

        // rear box and group compress: a screen with two choices each, which goes back when one is taken
        SpeakerUser.tapRow(list, settings.getString(R.string.rear_box));
        // Choosing surround must make rearboxon true. The choice screen then goes back, and backTo
        // waits until the list shows group compress again.
        SettingsUser.shown(settings).getView().findViewById(R.id.rear_speaker_surround_layout).performClick();
        SpeakerUser.waitFor(() -> bar.getSetting("rearboxon").getAsBoolean());
        SpeakerUser.tapRow(backTo(settings, R.string.group_compress), settings.getString(R.string.group_compress));
        SettingsUser.shown(settings).getView().findViewById(R.id.none_compress_layout).performClick();
        // The none choice must store groupcompress as 1.
        SpeakerUser.waitFor(() -> bar.getSetting("groupcompress").getAsInt() == 1);

        // the sound bar guide: connect to TV opens the sound bar connection screen
        SpeakerUser.tapRow(backTo(settings, R.string.connect_to_tv), settings.getString(R.string.connect_to_tv));
        // The connect to TV row must start SoundBarActivity with from_setting set to true in the
        // recorded intent.
        Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SoundBarActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("from_setting", false));
    }

    /** Back on the speaker's settings, once its list shows the row again. */
    private static ListView backTo(SettingsActivity settings, int row) {
        // All three conditions are checked together so that the list is not read while the choice
        // screen is still shown or before the speaker screen's view exists.
        SpeakerUser.waitFor(() -> SettingsUser.shown(settings) instanceof SpeakerSettingFragment
                && SettingsUser.shown(settings).getView() != null
                && SpeakerUser.texts(list(settings)).contains(settings.getString(row)));
        return list(settings);
    }

    /** Drags the slider of the dialog shown last to the value, lets it go and closes the dialog. */
    private static void slide(int value) {
        SeekBar bar = LibraryUser.dialog().findViewById(R.id.progress_bar);
        // Calling setProgress from code does not trigger onStopTrackingTouch the way releasing a
        // drag would, so the shadow's listener is called directly before the dialog is confirmed.
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        LibraryUser.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }
}
