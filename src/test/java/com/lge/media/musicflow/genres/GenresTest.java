/*
 * Opens the genres tab, where named genres come first and music without a genre is gathered under
 * a localised "unknown genre" row. One test plays a track from a named genre; the other opens the
 * unknown-genre group. Both rely on openGenres filling the shared fields first.
 */
package com.lge.media.musicflow.genres;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.genres.members.GenreMembersActivity;
import com.lge.media.musicflow.playback.PlaybackService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Genres tab (with "unknown genre") -> genre members -> play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenresTest {
    /**
     * Set by openGenres; each test calls that method before it reads this field or genres.
     */
    private SubActivity library;
    private RecyclerView genres;

    /**
     * Starts the app, opens the local library and waits until three genre rows are bound.
     */
    private void openGenres() throws Exception {
        library = LibraryUser.openLocalLibrary(LibraryUser.start());
        genres = LibraryUser.openTab(library, R.string.tab_genres, GenresFragment.class);
        LibraryUser.waitFor(() -> genres.getChildCount() == 3);
    }

    @Test
    public void genreTabOpensGenreMembersAndTapPlaysThem() throws Exception {
        openGenres();
        // The unknown-genre label comes from resources, so the expected list uses the same string
        // and is not a fixed word; that row comes after the named genres.
        assertEquals(Arrays.asList("Folk", "Jazz", library.getString(R.string.genre_unknown)),
                LibraryUser.titles(genres, R.id.list_item_title));
        // Row 1 (Jazz) must show the plural "songs" text for a count of 3, which agrees with the
        // three members checked below.
        assertEquals(library.getResources().getQuantityString(R.plurals.number_of_songs, 3, 3),
                LibraryUser.titles(genres, R.id.list_item_subtitle).get(1));

        LibraryUser.click(genres, "Jazz");
        GenreMembersActivity jazz = (GenreMembersActivity) LibraryUser.startNext(library);
        RecyclerView members = jazz.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> members.getChildCount() == 3);
        // The live recording is its own track and is listed apart from "Morning Light".
        assertEquals(Arrays.asList("Evening Tide", "Morning Light", "Morning Light (Live)"), LibraryUser.titles(members, R.id.list_item_title));

        LibraryUser.click(members, "Morning Light");
        LibraryUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        assertEquals("Morning Light", PlaybackService2.getCurrentTrack().getTitle());
        // Tapping one member queues the whole genre, so the playlist size equals the three member
        // rows.
        assertEquals(3, PlaybackService2.getPlaylist().size());
    }

    /** Music in no genre (not the notification sound) is grouped under "unknown genre". */
    @Test
    public void musicWithoutGenreIsGroupedUnderUnknownGenre() throws Exception {
        openGenres();
        // Row 2, the unknown-genre row, must report one song; this agrees with the single "Demo
        // Take" member below.
        assertEquals(library.getResources().getQuantityString(R.plurals.number_of_songs, 1, 1),
                LibraryUser.titles(genres, R.id.list_item_subtitle).get(2));

        // The row is clicked by its localised label, so the text matches on any device language.
        LibraryUser.click(genres, library.getString(R.string.genre_unknown));
        GenreMembersActivity unknown = (GenreMembersActivity) LibraryUser.startNext(library);
        RecyclerView members = unknown.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> members.getChildCount() == 1);
        assertEquals(Arrays.asList("Demo Take"), LibraryUser.titles(members, R.id.list_item_title));
    }
}
