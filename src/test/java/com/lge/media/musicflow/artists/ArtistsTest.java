/*
 * Drives the app from its start screen into the local library's artists tab, opens one artist's
 * songs and taps a song to play it. Each step reads the rows of a RecyclerView through
 * LibraryUser, then checks the playback service's current track and playlist.
 */
package com.lge.media.musicflow.artists;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.artists.albums.songs.ArtistSongsActivity;
import com.lge.media.musicflow.playback.PlaybackService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Artists tab -> artist songs -> play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtistsTest {
    @Test
    public void artistTabOpensArtistSongsAndTapPlaysThem() throws Exception {
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start());
        RecyclerView artists = LibraryUser.openTab(library, R.string.tab_artists, ArtistListFragment.class);
        // The list is read only after exactly three rows are bound; reading titles earlier could
        // return a shorter list and fail the order check below.
        LibraryUser.waitFor(() -> artists.getChildCount() == 3);
        assertEquals(Arrays.asList("Ada Lane", "Bo Finch", "Cy Moss"), LibraryUser.titles(artists, R.id.list_item_title));

        LibraryUser.click(artists, "Bo Finch");
        // The artist row's click starts a new activity, which is taken from the library screen and
        // cast, so a different target activity fails here.
        ArtistSongsActivity artist = (ArtistSongsActivity) LibraryUser.startNext(library);
        RecyclerView songs = artist.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> songs.getChildCount() == 2);
        assertEquals(Arrays.asList("Hills", "River Song"), LibraryUser.titles(songs, R.id.list_item_title));

        LibraryUser.click(songs, "River Song");
        LibraryUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        assertEquals("River Song", PlaybackService2.getCurrentTrack().getTitle());
        // "Hills" leads the playlist although "River Song" was tapped: the tap queues the artist's
        // shown list, so its first entry is Hills while the current track is River Song.
        assertEquals("Hills", PlaybackService2.getPlaylist().get(0).getTitle());
    }
}
