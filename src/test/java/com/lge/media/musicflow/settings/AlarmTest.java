package com.lge.media.musicflow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playlists.userplaylists.UserPlaylistManager;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.settings.alarm.SleepTimerFragment;
import com.lge.media.musicflow.settings.alarm.SpeakerUpdateFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import speaker.Speaker;
import speaker.Speakers;

/**
 * Settings -> Alarm & timer: an alarm added with a playlist (uploaded to the speaker in chunks),
 * switched off, edited and deleted; the sleep timer set and cancelled. The speaker's state shows each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AlarmTest {
    private Speakers speakers;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void alarmAddedSwitchedEditedAndDeletedAndSleepTimer() throws Exception {
        speakers = Speakers.start(1);
        Speaker one = speakers.get(0);
        // Returns only once the speaker is discovered, so its name can appear in the pickers.
        MainActivity main = SpeakerUser.start(speakers);
        // the user made a playlist of 450 songs before
        UserPlaylistManager playlists = new UserPlaylistManager(main);
        long morning = playlists.createPlaylist("Morning");
        List<AudioItem> songs = new ArrayList<>();
        // 450 songs are more than one upload chunk holds, so the playlist must be split. Distinct
        // titles let the last one be checked on the speaker.
        for (int i = 0; i < 450; i++) {
            songs.add(new AudioItem(i + 1, "Song " + i, "Album", Uri.parse("content://media/external/audio/albumart/1"),
                    "Artist", 180000, 1, Uri.parse("file:///sdcard/Music/song" + i + ".mp3"), 1000, "audio/mpeg"));
        }
        playlists.addTracks(morning, songs);

        SettingsActivity settings = SettingsUser.row(SettingsUser.open(main), R.string.settings_alarm_and_timer);
        SpeakerUser.tapRow(SettingsUser.shown(settings).getView(), settings.getString(R.string.alarm));
        SpeakerUpdateFragment alarms = (SpeakerUpdateFragment) SettingsUser.shown(settings);
        RecyclerView list = alarms.getView().findViewById(android.R.id.list);
        // Waiting for the list request means the alarm screen is talking to the speaker before
        // anything is added.
        SpeakerUser.waitFor(() -> !one.received("ALARM_LIST_REQ").isEmpty());

        // add: an hour later than the dialog offers, Monday and Friday, on Speaker 1, the playlist, 30 minutes
        alarms.getView().findViewById(R.id.alarm_add_button).performClick();
        LibraryUser.idle();
        AlertDialog editor = LibraryUser.dialog();
        View dialog = editor.getWindow().getDecorView();
        // The hour is read before pressing hour-after, so the expected hour is (hour + 1) % 24;
        // for example, 23 wraps to 0.
        int hour = Integer.parseInt(((TextView) dialog.findViewById(R.id.txt_selected_hour)).getText().toString());
        dialog.findViewById(R.id.btn_hour_after).performClick();
        int minute = Integer.parseInt(((TextView) dialog.findViewById(R.id.txt_selected_minute)).getText().toString());
        dialog.findViewById(R.id.monday_btn).performClick();
        dialog.findViewById(R.id.friday_btn).performClick();
        dialog.findViewById(R.id.speaker_layout).performClick();
        LibraryUser.idle();
        SpeakerUser.tapRow(LibraryUser.dialog().getWindow().getDecorView(), "Speaker 1");
        // The picker closes asynchronously; the editor's label showing the speaker confirms the
        // choice was applied.
        SpeakerUser.waitFor(() -> "Speaker 1".contentEquals(((TextView) dialog.findViewById(R.id.speaker_text)).getText()));
        dialog.findViewById(R.id.sound_layout).performClick();
        LibraryUser.idle();
        SpeakerUser.tapRow(LibraryUser.dialog().getWindow().getDecorView(), "Playlist");
        // The playlists load after the Playlist source is chosen, so the Morning row appears only
        // later.
        SpeakerUser.waitFor(() -> SpeakerUser.texts(LibraryUser.dialog().getWindow().getDecorView()).contains("Morning"));
        SpeakerUser.tapRow(LibraryUser.dialog().getWindow().getDecorView(), "Morning");
        dialog.findViewById(R.id.duration_layout).performClick();
        LibraryUser.idle();
        SpeakerUser.tapRow(LibraryUser.dialog().getWindow().getDecorView(), "30 minutes");
        assertEquals("Morning", ((TextView) dialog.findViewById(R.id.music_text)).getText().toString());
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        SpeakerUser.waitFor(() -> one.getAlarms().size() == 1 && one.getAlarmPlaylist().size() == 450);
        JsonObject alarm = one.getAlarms().get(0);
        assertEquals((hour + 1) % 24, alarm.get("hour").getAsInt());
        assertEquals(minute, alarm.get("minute").getAsInt());
        // Monday is bit 0 and Friday is bit 4, so 1 | 16 = 17.
        assertEquals(1 | 16, alarm.get("day").getAsInt());
        assertEquals(30, alarm.get("duration").getAsInt());
        assertEquals(1, alarm.get("type").getAsInt());
        assertEquals(songs.get(449).getTitle(), one.getAlarmPlaylist().get(449));
        List<Integer> starts = new ArrayList<>();
        for (JsonObject chunk : one.received("SET_ALARM_PLAYLIST")) {
            starts.add(chunk.get("startidx").getAsInt());
        }
        // Chunks start at 0, 200 and 400: 450 songs in pieces of up to 200 gives 200, 200 and 50.
        assertEquals(List.of(0, 200, 400), starts);
        SpeakerUser.waitFor(() -> list.getChildCount() == 1);

        // switch it off
        list.getChildAt(0).findViewById(R.id.setting_switch).performClick();
        SpeakerUser.waitFor(() -> !one.getAlarms().get(0).get("enable").getAsBoolean());
        // The pause after the switch checks that no late message turns the alarm back on.
        SpeakerUser.look();
        assertFalse(one.getAlarms().get(0).get("enable").getAsBoolean());

        // edit: one minute later; the playlist goes again
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        LibraryUser.idle();
        AlertDialog edit = LibraryUser.dialog();
        edit.findViewById(R.id.btn_minute_after).performClick();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One minute later with wraparound, so 59 becomes 0.
        SpeakerUser.waitFor(() -> one.getAlarms().get(0).get("minute").getAsInt() == (minute + 1) % 60);
        // Editing must keep the disabled state and update the existing alarm instead of adding a
        // second one.
        assertFalse(one.getAlarms().get(0).get("enable").getAsBoolean());
        assertEquals(1, one.getAlarms().size());
        // The edit re-sends the whole playlist in three more chunks, six messages in all.
        SpeakerUser.waitFor(() -> one.received("SET_ALARM_PLAYLIST").size() == 6);

        // delete: edit mode, the row selected, delete
        shadowOf(settings).clickMenuItem(R.id.alarm_edit_item);
        LibraryUser.idle();
        // In edit mode the row tap selects the alarm instead of opening the editor, and the action
        // mode's delete acts on that selection.
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        assertTrue(alarms.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0));
        SpeakerUser.waitFor(() -> one.getAlarms().isEmpty());
        SpeakerUser.waitFor(() -> list.getAdapter().getItemCount() == 0);

        // sleep timer: 30 minutes, then off
        settings.onBackPressed();
        LibraryUser.idle();
        // After going back, the Alarm & timer menu is shown again, and its sleep timer row is
        // tapped.
        SpeakerUser.tapRow(SettingsUser.shown(settings).getView(), settings.getString(R.string.sleep_timer));
        assertTrue(SettingsUser.shown(settings) instanceof SleepTimerFragment);
        ListView sleepList = SettingsUser.shown(settings).getView().findViewById(android.R.id.list);
        SpeakerUser.waitFor(() -> SpeakerUser.texts(sleepList).contains("Speaker 1"));
        SpeakerUser.tapRow(sleepList, "Speaker 1");
        SpeakerUser.tapRow(LibraryUser.dialog().getWindow().getDecorView(), "30 minutes");
        SpeakerUser.waitFor(() -> one.getSleep() == 30);
        SpeakerUser.waitFor(() -> SpeakerUser.texts(sleepList).contains("30"));
        SpeakerUser.tapRow(sleepList, "Speaker 1");
        SpeakerUser.tapRow(LibraryUser.dialog().getWindow().getDecorView(), settings.getString(R.string.off));
        // Turning the timer off shows on the speaker as -1.
        SpeakerUser.waitFor(() -> one.getSleep() == -1);
    }
}
