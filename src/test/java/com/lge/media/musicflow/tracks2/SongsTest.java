/*
 * Drives the local library's Songs tab and checks the playback queue after each step: a tap plays
 * a track, and the multi-select actions insert after the current track, append to the end, or
 * replace the queue. queue() reads the titles from PlaybackService2's playlist so that each step
 * can be compared as a list of strings.
 */
package com.lge.media.musicflow.tracks2;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playback.PlaybackService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Songs tab -> play; multi-select play next, add to queue, play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongsTest {
    private static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : PlaybackService2.getPlaylist()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void songsTabPlaysAndSelectionQueuesNextLastOrPlays() throws Exception {
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start());
        RecyclerView songs = LibraryUser.openTab(library, R.string.tab_songs, TrackListFragment.class);
        LibraryUser.waitFor(() -> songs.getChildCount() == 6);
        assertEquals(Arrays.asList("Demo Take", "Evening Tide", "Hills", "Morning Light", "Morning Light (Live)", "River Song"),
                LibraryUser.titles(songs, R.id.list_item_title));
        // The selection actions go to the TrackListFragment found among the library fragment's
        // child fragments.
        Fragment tab = library.getSupportFragmentManager().findFragmentByTag("LocalMusicLibraryFragment")
                .getChildFragmentManager().getFragments().stream().filter(f -> f instanceof TrackListFragment).findFirst().get();

        LibraryUser.click(songs, "Hills");
        LibraryUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        assertEquals("Hills", PlaybackService2.getCurrentTrack().getTitle());

        LibraryUser.longClick(songs, "River Song");
        LibraryUser.click(songs, "Demo Take");
        // River Song was picked before Demo Take, yet the expected queue has them in list order,
        // right after the playing Hills: six titles with Hills at index 2 become eight, with the
        // new ones at indexes 3 and 4.
        LibraryUser.selectionAction(tab, R.id.action_play_next);
        assertEquals(Arrays.asList("Demo Take", "Evening Tide", "Hills", "Demo Take", "River Song", "Morning Light", "Morning Light (Live)", "River Song"),
                queue());

        LibraryUser.longClick(songs, "Evening Tide");
        LibraryUser.selectionAction(tab, R.id.action_add_to_queue);
        // Add to queue appends, so the eight-title queue gains Evening Tide at index 8, and the
        // current track stays Hills.
        assertEquals("Evening Tide", queue().get(8));
        assertEquals("Hills", PlaybackService2.getCurrentTrack().getTitle());

        LibraryUser.longClick(songs, "Morning Light");
        LibraryUser.click(songs, "Demo Take");
        LibraryUser.selectionAction(tab, R.id.action_play);
        LibraryUser.waitFor(() -> "Demo Take".equals(PlaybackService2.getCurrentTrack().getTitle()));
        // Play replaces the whole queue with the selection, again in list order, and starts from
        // its first title.
        assertEquals(Arrays.asList("Demo Take", "Morning Light"), queue());
    }
}
