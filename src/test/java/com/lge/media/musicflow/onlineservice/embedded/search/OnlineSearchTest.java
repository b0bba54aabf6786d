/*
 * Drives the online-service search screen under Robolectric. setUp clears the favourites
 * singleton, starts the online server and one speaker, and then launches the main activity;
 * tearDown stops the server and the speaker. Each test opens a service screen, presses its search
 * menu item and takes the next started activity as the search screen. It then submits a query on
 * the SearchView held in that menu item and waits for result texts in the decor view. The
 * suggestions helper reads the recent-query provider through the content resolver, so the test can
 * check what was saved and that clearing it empties the store.
 */
package com.lge.media.musicflow.onlineservice.embedded.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedActivity;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import speaker.Speakers;
import standin.online.OnlineServer;

/**
 * Searching an online service from its screen's search button; the queries are kept for the search
 * field's suggestions (read here as the SearchView reads them, from the suggestions provider).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineSearchTest {
    /**
     * The provider's authority followed by SearchManager's suggest-query path, which is the URI
     * the search framework queries when it fills the suggestion list.
     */
    private static final Uri SUGGESTIONS = Uri.parse("content://" + RecentOnlineSearchSuggestionProvider.AUTHORITY
            + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

    private Speakers speakers;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // a fresh app process holds no favourites cache yet
        DeezerFavoriteInfo.getInstance().clearPlaylist();
        // The flag is reset as well, because the Deezer test waits for it to become true after
        // sign-in; a value left over from an earlier test would let that wait pass at once.
        DeezerFavoriteInfo.getInstance().setHasFavorite(false);
        OnlineServer.start();
        // OnlineUser.start takes the speakers, so they are started before the app.
        speakers = Speakers.start(1);
        main = OnlineUser.start(speakers);
    }

    @After
    public void tearDown() {
        // Stopped in an @After method, so the server and the speaker are released even when a
        // test's assertion fails.
        OnlineServer.stop();
        SpeakerUser.leave(speakers);
    }

    /** The service screen's search button opens the search screen for that service. */
    private OnlineSearchActivity openSearch(EmbeddedActivity service) {
        // clickMenuItem runs the activity's menu handler for the search item; the activity that
        // handler starts is then built by startNext, and the cast fails if it is not the search
        // screen.
        shadowOf(service).clickMenuItem(R.id.media_search_menu_item);
        return (OnlineSearchActivity) LibraryUser.startNext(service);
    }

    private static SearchView searchView(OnlineSearchActivity search) {
        // The SearchView is the action view of the search menu item, so it is taken from the item
        // and not from the layout.
        return (SearchView) MenuItemCompat.getActionView(search.getSearchMenuItem());
    }

    @Test
    public void searchesDeezerAndOffersRecentQueries() {
        EmbeddedActivity deezer = OnlineUser.openService(main, "Deezer");
        OnlineUser.signInToDeezer("alex@example.com", "secret");
        // The search runs only once the favourites flag turns true, that is, after the signed-in
        // session has reported its favourites.
        OnlineUser.waitFor(() -> DeezerFavoriteInfo.getInstance().getHasFavorite());

        OnlineSearchActivity search = openSearch(deezer);
        View screen = search.getWindow().getDecorView();
        // The second argument submits the query as a search key press would; the surrounding
        // spaces are kept, as the saved suggestion checked below shows.
        searchView(search).setQuery(" Night ", true);
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Night Lights"));
        assertTrue(OnlineUser.texts(screen).containsAll(List.of("Albums", "Artists", "Songs")));
        // Tapping the Songs category must switch the list to song results, which are waited for by
        // title.
        OnlineUser.tap(screen, "Songs");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Polar Night"));

        // the query is kept, with its date and service, for the suggestions of the next searches
        assertEquals(List.of(" Night " + " | " + android.text.format.DateFormat.getDateFormat(search).format(new java.util.Date()) + ", Deezer"),
                suggestions(search, "nig"));
        // assertTrue checks that the menu handled the clear item; the following empty query must
        // then return no saved rows.
        assertTrue(shadowOf(search).clickMenuItem(R.id.search_clear_suggestions));
        assertTrue(suggestions(search, "").isEmpty());
    }

    /** What the search field's suggestion list shows for the typed text (SearchView's query). */
    private static List<String> suggestions(OnlineSearchActivity search, String typed) {
        List<String> lines = new ArrayList<>();
        // The typed text is passed as the first selection argument, where the search framework
        // passes the user's query to a suggestions provider; try-with-resources closes the cursor
        // once all rows are read.
        try (Cursor c = search.getContentResolver().query(SUGGESTIONS, null, " ?", new String[]{typed}, null)) {
            while (c.moveToNext()) {
                // Each row becomes "text1 | text2", the same shape in which the test builds its
                // expected string: the query, then the date and service name.
                lines.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " | "
                        + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            }
        }
        return lines;
    }

    @Test
    public void searchesTuneInStations() {
        // Unlike the Deezer test, no sign-in comes before searching TuneIn.
        OnlineSearchActivity search = openSearch(OnlineUser.openService(main, "TuneIn"));
        View screen = search.getWindow().getDecorView();
        searchView(search).setQuery("jazz", true);
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Blue Note Radio"));
        assertTrue(OnlineUser.texts(screen).contains("Jazz FM"));
        // The rock station must be absent, so the results are filtered by the query and are not
        // the whole directory.
        assertTrue(!OnlineUser.texts(screen).contains("Rock One"));
    }
}
