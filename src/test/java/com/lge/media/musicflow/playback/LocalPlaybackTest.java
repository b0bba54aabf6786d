/*
 * Drives playback on the phone through the player panel's buttons and seek bar, then checks
 * PlaybackService2's static state: the current track, the position, the playlist and the index.
 * tap clicks a view in the library screen and idles. playToEnd advances the main looper by the
 * current track's duration plus 100 ms, so the track's end is reached. The tests rely on the
 * library's order: "Hills" follows "Evening Tide", "Demo Take" is first and "River Song" is last.
 */
package com.lge.media.musicflow.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.common.AudioItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Local playback on the phone driven from the player panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPlaybackTest {
    private SubActivity library;

    private void tap(int id) {
        library.findViewById(id).performClick();
        LibraryUser.idle();
    }

    private static String current() {
        return PlaybackService2.getCurrentTrack().getTitle();
    }

    /** Lets the playing track run to its end. */
    private static void playToEnd() {
        // The extra 100 ms carries the clock past the track's end, so its completion handling
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlaybackService2.getCurrentTrack().getDuration() + 100));
    }

    private static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : PlaybackService2.getPlaylist()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void panelPausesResumesSeeksSkipsAndRepeats() throws Exception {
        library = LibraryUser.playSong(LibraryUser.start(), "Evening Tide");
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
        // Phone playback uses the PlaybackService implementation.
        assertTrue(service instanceof PlaybackService);

        tap(R.id.playback_play_pause_button);
        assertFalse(service.isPlaying());
        assertTrue(service.isPaused());
        tap(R.id.playback_play_pause_button);
        assertTrue(service.isPlaying());

        SeekBar seekBar = library.findViewById(R.id.playback_playtime_seekbar);
        seekBar.setProgress(500);
        // setProgress alone does not seek; the seek happens when the touch ends, so the listener's
        // stop callback is invoked directly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        LibraryUser.idle();
        // The bar's progress of 500 becomes a position of 500, so the two use the same unit.
        assertEquals(500, PlaybackService2.getPosition());

        tap(R.id.playback_next_button);
        LibraryUser.waitFor(() -> "Hills".equals(current()));
        tap(R.id.playback_prev_button);
        LibraryUser.waitFor(() -> "Evening Tide".equals(current()));

        // The repeat button cycles NONE, ONE, ALL: one tap here gives ONE, and the second test
        // taps twice for ALL and once more for NONE.
        tap(R.id.playback_repeat_button);
        assertEquals(PlaybackService2.RepeatMode.ONE, service.getRepeatMode());
        playToEnd();
        // With repeat-one, the same track restarts at its end and keeps playing.
        assertEquals("Evening Tide", current());
        assertTrue(service.isPlaying());
    }

    /** Repeat all wraps to the first track at the end, no repeat stops there; shuffle keeps the queue's order. */
    @Test
    public void endOfQueueFollowsRepeatModeAndShuffleKeepsQueueOrder() throws Exception {
        library = LibraryUser.playSong(LibraryUser.start(), "River Song");
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
        List<String> order = queue();

        tap(R.id.playback_repeat_button);
        tap(R.id.playback_repeat_button);
        assertEquals(PlaybackService2.RepeatMode.ALL, service.getRepeatMode());
        playToEnd();
        LibraryUser.waitFor(() -> "Demo Take".equals(current()));
        // With repeat-all, the end of the last track wraps to index 0.
        assertEquals(0, PlaybackService2.getCurrentIndex());

        tap(R.id.playback_repeat_button);
        assertEquals(PlaybackService2.RepeatMode.NONE, service.getRepeatMode());
        // Prev from index 0 goes back to the last track.
        tap(R.id.playback_prev_button);
        LibraryUser.waitFor(() -> "River Song".equals(current()));
        playToEnd();
        // With no repeat, the end of the last track stops playback and stays on that track.
        assertFalse(service.isPlaying());
        assertEquals("River Song", current());

        tap(R.id.playback_shuffle_button);
        assertTrue(service.isShuffle());
        tap(R.id.playback_next_button);
        LibraryUser.waitFor(service::isPlaying);
        // Shuffle leaves the playlist order unchanged; the current index must still point at the
        // playing title.
        assertEquals(order, queue());
        assertEquals(current(), order.get(PlaybackService2.getCurrentIndex()));
    }
}
