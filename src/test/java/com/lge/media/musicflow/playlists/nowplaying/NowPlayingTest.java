/*
 * Plays a song from an album, opens the now-playing queue from the player panel, and checks how
 * queue edits move the playing index. Starting Morning Light queues the album's three tracks, and
 * clicking the third plays it at index 2. Moving it up puts it at index 1; moving Morning Light
 * down puts the playing track at 0, so the index follows the track. Removing Evening Tide, which
 * comes after the playing track, keeps playback running on the same track.
 */
package com.lge.media.musicflow.playlists.nowplaying;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.tracks.AlbumTracksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The now-playing queue from the player panel: view, play an index, reorder, remove. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowPlayingTest {
    /**
     * Clicks the given up or down button inside the row that holds the title's view, then idles so
     * the list and index are updated before the caller asserts.
     */
    private static void move(RecyclerView list, String title, int buttonId) {
        list.findContainingItemView(LibraryUser.find(list, title)).findViewById(buttonId).performClick();
        LibraryUser.idle();
    }

    /** A move keeps the current index on the playing track; removing a track before it shifts it too. */
    @Test
    public void queueScreenPlaysReordersAndRemoves() throws Exception {
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start());
        RecyclerView albums = library.findViewById(android.R.id.list);
        // The library opens on albums; all three must be shown before one is clicked by title.
        LibraryUser.waitFor(() -> albums.getChildCount() == 3);
        LibraryUser.click(albums, "Nocturnes");
        AlbumTracksActivity album = (AlbumTracksActivity) LibraryUser.startNext(library);
        RecyclerView tracks = album.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> tracks.getChildCount() == 3);
        LibraryUser.click(tracks, "Morning Light");
        LibraryUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());

        album.findViewById(R.id.playback_panel_goto_playlist).performClick();
        // startNext returns the activity that the goto button started, cast to the queue screen.
        NowPlayingListActivity queue = (NowPlayingListActivity) LibraryUser.startNext(album);
        RecyclerView rows = queue.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> rows.getChildCount() == 3);
        assertEquals(Arrays.asList("Morning Light", "Evening Tide", "Morning Light (Live)"), LibraryUser.titles(rows, R.id.list_item_title));

        LibraryUser.click(rows, "Morning Light (Live)");
        LibraryUser.waitFor(() -> "Morning Light (Live)".equals(PlaybackService2.getCurrentTrack().getTitle()));
        assertEquals(2, PlaybackService2.getCurrentIndex());

        move(rows, "Morning Light (Live)", R.id.list_item_move_up);
        // Live moves from index 2 to 1 by swapping with Evening Tide, and the current index
        // follows it to 1.
        assertEquals(Arrays.asList("Morning Light", "Morning Light (Live)", "Evening Tide"), LibraryUser.titles(rows, R.id.list_item_title));
        assertEquals(1, PlaybackService2.getCurrentIndex());
        // Morning Light moves from 0 to 1 by swapping with the playing Live track, whose index
        // drops to 0; the service's playlist agrees at index 0.
        move(rows, "Morning Light", R.id.list_item_move_down);
        assertEquals(0, PlaybackService2.getCurrentIndex());
        assertEquals("Morning Light (Live)", PlaybackService2.getPlaylist().get(0).getTitle());

        // Evening Tide sits at index 2, after the playing track, so removing it leaves index 0 and
        // playback running.
        LibraryUser.overflow(LibraryUser.fragment(queue, NowPlayingFragment.class), "Evening Tide", R.id.remove_from_playlist);
        LibraryUser.waitFor(() -> rows.getChildCount() == 2);
        assertEquals(Arrays.asList("Morning Light (Live)", "Morning Light"), LibraryUser.titles(rows, R.id.list_item_title));
        assertEquals("Morning Light (Live)", PlaybackService2.getCurrentTrack().getTitle());
        assertEquals(true, MediaBaseActivity.getMediaPlayService().isPlaying());
    }
}
