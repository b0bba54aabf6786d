/*
 * Opens the local library from MainActivity and waits for the albums list to show its three
 * albums. It then opens Nocturnes in AlbumTracksActivity and taps the album's second track.
 * Finally it checks that playback starts on that track, with the album's three tracks as the
 * queue.
 */
package com.lge.media.musicflow.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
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

/** Albums tab -> album tracks -> play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsTest {
    @Test
    public void albumTabOpensAlbumAndTapPlaysFromThatTrack() throws Exception {
        MainActivity main = LibraryUser.start();
        SubActivity library = LibraryUser.openLocalLibrary(main);
        RecyclerView albums = library.findViewById(android.R.id.list);
        // The list fills asynchronously, so the test waits for the child count before reading
        // titles.
        LibraryUser.waitFor(() -> albums.getChildCount() == 3);
        assertEquals(Arrays.asList("Download", "Field Songs", "Nocturnes"),
                LibraryUser.titles(albums, R.id.album_item_title));

        LibraryUser.click(albums, "Nocturnes");
        AlbumTracksActivity album = (AlbumTracksActivity) LibraryUser.startNext(library);
        RecyclerView tracks = album.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> tracks.getChildCount() == 3);
        // Tracks come in album order, not by title: Evening Tide, file 02, is second, between the
        // two Morning Light takes.
        assertEquals(Arrays.asList("Morning Light", "Evening Tide", "Morning Light (Live)"), LibraryUser.titles(tracks, R.id.list_item_title));

        LibraryUser.click(tracks, "Evening Tide");
        LibraryUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        assertEquals("Evening Tide", PlaybackService2.getCurrentTrack().getTitle());
        // The queue is the album's three tracks, not the whole library.
        assertEquals(3, PlaybackService2.getPlaylist().size());
        // The track's file is 02 Evening Tide.mp3 inside the Nocturnes folder.
        assertTrue(PlaybackService2.getCurrentTrack().getDataUri().getPath().endsWith("Nocturnes/02 Evening Tide.mp3"));
    }
}
