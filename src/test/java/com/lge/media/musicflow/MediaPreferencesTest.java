/*
 * Plays Hills, then starts the app a second time. It checks that the play queue, its current track
 * and the playback panel come back, and that pressing play resumes that same track.
 */
package com.lge.media.musicflow;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playback.PlaybackService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The play queue is kept across the end of the app's process (MediaPreferences). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPreferencesTest {
    @Test
    public void queueAndItsTrackComeBackAfterTheProcessEnds() throws Exception {
        MainActivity main = LibraryUser.start();
        LibraryUser.playSong(main, "Hills");

        MainActivity again = LibraryUser.start();
        List<String> titles = new ArrayList<>();
        for (AudioItem item : PlaybackService2.getPlaylist()) {
            titles.add(item.getTitle());
        }
        // All six titles come back in alphabetical order.
        assertEquals(Arrays.asList("Demo Take", "Evening Tide", "Hills", "Morning Light", "Morning Light (Live)", "River Song"), titles);
        assertEquals("Hills", PlaybackService2.getCurrentTrack().getTitle());
        // The panel shows "title - artist" and updates asynchronously, so the test waits for the
        // text rather than reading it once.
        LibraryUser.waitFor(() -> "Hills - Bo Finch".contentEquals(((TextView) again.findViewById(R.id.playback_panel_track_info)).getText()));

        // Play on the panel resumes the restored track rather than the start of the queue.
        again.findViewById(R.id.playback_play_pause_panel_control).performClick();
        LibraryUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        assertEquals("Hills", PlaybackService2.getCurrentTrack().getTitle());
    }
}
