/*
 * Runs one search of the local library. The query is submitted through the SearchView, and each
 * result tab is opened and its rows read. The recent-search provider is then queried directly for
 * what was stored, a song result is played, and suggestions are cleared from the menu. The songs
 * RecyclerView is captured once and reused after the tab switches.
 */
package com.lge.media.musicflow.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.search.results.AlbumSearchFragment;
import com.lge.media.musicflow.search.results.ArtistSearchFragment;
import com.lge.media.musicflow.search.results.SongSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Local search with its songs/artists/albums tabs and recent-search suggestions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicSearchTest {
    /**
     * The suggestion query path of the recent-search provider, read directly rather than through a
     * suggestion popup.
     */
    private static final Uri SUGGESTIONS =
            Uri.parse("content://com.lge.media.musicflow.search.RecentSearchSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);

    /**
     * Returns one line per provider row, in provider order, as text1 | text2. The cursor is closed
     * when reading ends.
     */
    private static List<String> suggestions(MusicSearchActivity search) {
        List<String> lines = new ArrayList<>();
        try (Cursor c = search.getContentResolver().query(SUGGESTIONS, null, " ?", new String[]{""}, null)) {
            while (c.moveToNext()) {
                lines.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " | "
                        + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            }
        }
        return lines;
    }

    @Test
    public void searchShowsSongsArtistsAlbumsAndKeepsRecentQueries() throws Exception {
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start());
        // clickMenuItem reports whether the activity handled the item, so a missing or ignored
        // search entry fails here.
        assertTrue(shadowOf(library).clickMenuItem(R.id.media_search_menu_item));
        MusicSearchActivity search = (MusicSearchActivity) LibraryUser.startNext(library);

        // The second argument submits the query rather than only typing it, which is what fills
        // the result tabs.
        LibraryUser.find(search.getWindow().getDecorView(), SearchView.class).setQuery("finch", true);
        LibraryUser.idle();
        Fragment results = search.getSupportFragmentManager().findFragmentByTag(SearchResultFragment.SEARCH_FRAGMENT_TAG);
        RecyclerView songs = LibraryUser.page(results, SongSearchFragment.class);
        // Waiting on the child count lets the asynchronous load finish; two songs match finch and
        // are expected in this order.
        LibraryUser.waitFor(() -> songs.getChildCount() == 2);
        assertEquals(Arrays.asList("Hills", "River Song"), LibraryUser.titles(songs, R.id.list_item_title));

        LibraryUser.click(search.findViewById(R.id.tabs), search.getString(R.string.search_result_artists));
        RecyclerView artists = LibraryUser.page(results, ArtistSearchFragment.class);
        LibraryUser.waitFor(() -> artists.getChildCount() == 1);
        assertEquals(Arrays.asList("Bo Finch"), LibraryUser.titles(artists, R.id.list_item_title));

        LibraryUser.click(search.findViewById(R.id.tabs), search.getString(R.string.search_result_albums));
        RecyclerView albums = LibraryUser.page(results, AlbumSearchFragment.class);
        LibraryUser.waitFor(() -> albums.getChildCount() == 1);
        assertEquals(Arrays.asList("Field Songs"), LibraryUser.titles(albums, R.id.album_item_title));

        // Exactly one suggestion is stored after one query. Its second line ends with the local
        // phone source name.
        List<String> recent = suggestions(search);
        assertEquals(1, recent.size());
        assertTrue(recent.get(0), recent.get(0).startsWith("finch | ")
                && recent.get(0).endsWith(", " + search.getString(R.string.navigation_music_library_local_phone)));

        // Returning to the songs tab brings back the list captured earlier, whose River Song row
        // is then played.
        LibraryUser.click(search.findViewById(R.id.tabs), search.getString(R.string.search_result_songs));
        LibraryUser.click(songs, "River Song");
        LibraryUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        assertEquals("River Song", PlaybackService2.getCurrentTrack().getTitle());

        assertTrue(shadowOf(search).clickMenuItem(R.id.search_clear_suggestions));
        // After clearing from the menu, a fresh query of the provider returns no rows.
        assertEquals(0, suggestions(search).size());
    }
}
