/*
 * Walks the Rhapsody screens of EmbeddedActivity by tapping visible texts, with an online server
 * run in the test supplying catalog and library data and one speaker from Speakers.start(1)
 * receiving play commands. setUp puts an account on the RhapsodyAccountManager singleton, empties
 * the cached playlists, waits until the speaker is listed among the routes and opens the service.
 * It then waits until the playlists are filled again, which happens only once the account check
 * has passed. The helpers tap rows in order, wait for texts and press back until the menu shows,
 * so one test can start several walks from the menu. Assertions read the screen's texts, the
 * server's library and playlist records, or the JSON the speaker received.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedActivity;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayList;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayListInfo;
import com.lge.media.musicflow.onlineservice.embedded.search.OnlineSearchActivity;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import speaker.Speaker;
import speaker.Speakers;
import standin.online.OnlineServer;
import standin.online.RhapsodyService;

/**
 * Rhapsody's menus beyond new releases, against the online stand-in (stubs/online) and a stand-in
 * speaker: popular lists and artist pages, featured, genres, radio, the library and its edits, search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RhapsodyBrowseTest {
    private static final String LOGON = "sam@example.com";

    private OnlineServer online;
    private Speakers speakers;
    private EmbeddedActivity rhapsody;
    /**
     * The decor view of the activity's window; screens opened as new activities, such as album
     * tracks or search results, need their own view.
     */
    private View screen;

    /** Rhapsody opened from its tile with the account the app holds from an earlier sign-in. */
    @Before
    public void setUp() throws Exception {
        online = OnlineServer.start();
        speakers = Speakers.start(1);
        ActivityController<MainActivity> main = OnlineUser.start(speakers);
        RhapsodyAccountManager account = RhapsodyAccountManager.getInstance(RuntimeEnvironment.getApplication());
        account.setLoginId(LOGON);
        account.setLoginPassword("secret");
        account.setCobrandId("40134");
        account.setAccountType("RHAPSODY_PREMIER");
        // Emptied so that the wait for a non-empty list passes only after this opening has fetched
        // the playlists.
        RhapsodyPlayListInfo.getInstance().setPlaylists(new ArrayList<RhapsodyPlayList>());
        // the music cover opens the speaker's services once the speaker shows among the routes
        OnlineUser.waitFor(() -> SpeakerRouteFragment.hasSpeakers() && SpeakerRouteFragment.hasSpeakersWithoutTX());
        rhapsody = OnlineUser.openService(main, "Rhapsody");
        screen = rhapsody.getWindow().getDecorView();
        OnlineUser.waitFor(() -> !RhapsodyPlayListInfo.getInstance().getPlaylists().isEmpty());
    }

    @After
    public void tearDown() {
        OnlineServer.stop();
        SpeakerUser.leave(speakers);
    }

    private void open(String... rows) {
        // Rows are tapped in the given order, so each text must be on screen by the time the
        // previous tap has taken effect.
        for (String row : rows) {
            OnlineUser.tap(screen, row);
        }
    }

    private void waitForTexts(String... texts) {
        // containsAll does not check order, so tests that care about order compare indexOf
        // positions instead.
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).containsAll(List.of(texts)));
    }

    /** Back until the Rhapsody menu shows. */
    private void backToMenu() {
        while (!OnlineUser.texts(screen).contains("New releases")) {
            rhapsody.onBackPressed();
            // The pause lets the previous screen draw before its texts are read again.
            OnlineUser.idle(100);
        }
    }

    @Test
    public void browsesPopularArtistPagesFeaturedAndGenres() {
        open("Popular", "Albums");
        waitForTexts("Summer Static", "Timberline");
        List<String> texts = OnlineUser.texts(screen);
        // The album named first must be listed above the other.
        assertTrue(texts.indexOf("Summer Static") < texts.indexOf("Timberline"));

        // One back leaves the albums list and returns to the Popular screen, so Artists is tapped
        // there.
        rhapsody.onBackPressed();
        open("Artists", "Nova Kim");
        waitForTexts("Top tracks", "Artist albums", "Similar artists");
        open("Artist albums");
        waitForTexts("Neon Hearts");
        rhapsody.onBackPressed();
        open("Similar artists", "Influencers");
        waitForTexts("Sunny Day Club", "The Quiet Foxes");
        assertFalse(OnlineUser.texts(screen).contains("Iron Pines"));

        backToMenu();
        open("Featured", "Staff picks");
        waitForTexts("Fox Tales", "Blue Note Walk");
        // A popular album is absent, so staff picks show their own list and not the popular one.
        assertFalse(OnlineUser.texts(screen).contains("Summer Static"));

        backToMenu();
        open("Browse", "Jazz", "Albums");
        // The header text shows the path taken, and the genre's albums differ from staff picks
        // because Fox Tales is absent.
        waitForTexts("Rhapsody - Browse - Jazz", "Blue Note Walk");
        assertFalse(OnlineUser.texts(screen).contains("Fox Tales"));
    }

    /** A programmed station and an artist's radio go to the speaker by their ids; it fetches them itself. */
    @Test
    public void playsStationsAndArtistRadioOnTheSpeaker() {
        Speaker speaker = speakers.get(0);
        open("Radio", "Stations", "Pop", "Pop Hits");
        // playOn picks the speaker by name and waits until a LOCAL_PLAY_URL has reached it.
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("LOCAL_PLAY_URL").isEmpty());
        JsonObject station = speaker.received("LOCAL_PLAY_URL").get(0).getAsJsonObject("metadata");
        assertEquals("ps.801", station.get("trackId").getAsString());
        assertEquals("1002", station.get("actionId").getAsString());
        // A station goes out with actionId 1002 and contentsType RADIO; artist radio below goes
        // out with 1020.
        assertEquals("RADIO", station.get("contentsType").getAsString());

        backToMenu();
        open("Radio", "Artist radio", "Pop", "Nova Kim");
        // received accumulates across the test, so the artist radio is the second message, at
        // index 1.
        OnlineUser.waitFor(() -> speaker.received("LOCAL_PLAY_URL").size() == 2);
        JsonObject artist = speaker.received("LOCAL_PLAY_URL").get(1).getAsJsonObject("metadata");
        assertEquals("Nova Kim Radio", artist.get("title").getAsString());
        assertEquals("sas.505", artist.get("trackId").getAsString());
        assertEquals("1020", artist.get("actionId").getAsString());
    }

    @Test
    public void editsTheLibraryAndItsPlaylists() {
        RhapsodyService.Library library = online.rhapsody.library(LOGON);
        open("Library", "Artists", "Sunny Day Club", "First Light");
        // The album's tracks open in a new activity, which startNext returns.
        View album = LibraryUser.startNext(rhapsody).getWindow().getDecorView();
        OnlineUser.waitFor(() -> OnlineUser.texts(album).containsAll(List.of("Morning Run", "Open Road")));

        backToMenu();
        open("Library", "Tracks");
        // its own track, then those of its album
        waitForTexts("Late Train", "Morning Run", "Open Road");
        OnlineUser.overflow(screen, "Late Train", "Remove from library");
        OnlineUser.waitFor(() -> !OnlineUser.texts(screen).contains("Late Train"));
        // Morning Run and Open Road come from the album held in the library, so removing Late
        // Train empties the track list.
        assertTrue(library.tracks.isEmpty());

        backToMenu();
        open("New releases");
        OnlineUser.overflow(screen, "Neon Hearts", "Add to library");
        // Adding an album records only its id among the library's albums.
        OnlineUser.waitFor(() -> library.albums.contains("Alb.606"));
        OnlineUser.overflow(screen, "Fox Tales", "Add to playlist");
        OnlineUser.chooseInDialog("Road trip");
        // The first playlist is Road trip, the one chosen in the dialog; adding an album puts all
        // of its tracks into it.
        RhapsodyService.Playlist roadTrip = online.rhapsody.playlist(library.playlists.get(0));
        OnlineUser.waitFor(() -> roadTrip.tracks.containsAll(List.of("Tra.707", "Tra.708")));

        // a featured playlist: its tracks into a playlist, or the whole of it copied into the library
        backToMenu();
        open("Featured", "Featured playlists");
        OnlineUser.overflow(screen, "Summer Mix", "Add to playlist");
        OnlineUser.chooseInDialog("Road trip");
        OnlineUser.waitFor(() -> roadTrip.tracks.containsAll(List.of("Tra.703", "Tra.710")));
        OnlineUser.overflow(screen, "Quiet Evening", "Add to library");
        // Copying a featured playlist creates a second library playlist, whose tracks keep the
        // featured order.
        OnlineUser.waitFor(() -> library.playlists.size() == 2);
        assertEquals(List.of("Tra.705", "Tra.706", "Tra.702"), online.rhapsody.playlist(library.playlists.get(1)).tracks);

        backToMenu();
        open("Library", "My library");
        OnlineUser.overflow(screen, "Road trip", "Remove from playlist");
        OnlineUser.waitFor(() -> !OnlineUser.texts(screen).contains("Road trip"));
        // On a playlist row, "Remove from playlist" deletes the whole playlist, leaving one.
        assertEquals(1, library.playlists.size());
        // the "add to playlist" dialog no longer offers it
        assertEquals(1, RhapsodyPlayListInfo.getInstance().getPlaylists().size());
        assertEquals("Quiet Evening", RhapsodyPlayListInfo.getInstance().getPlaylists().get(0).name);
    }

    @Test
    public void searchesAndOpensAnAlbumAndAnArtist() {
        shadowOf(rhapsody).clickMenuItem(R.id.media_search_menu_item);
        // The search menu item starts OnlineSearchActivity as the next activity.
        OnlineSearchActivity search = (OnlineSearchActivity) LibraryUser.startNext(rhapsody);
        View results = search.getWindow().getDecorView();
        SearchView field = (SearchView) MenuItemCompat.getActionView(search.getSearchMenuItem());
        field.setQuery("fox", true);
        OnlineUser.tap(results, "Fox Tales");
        // The query "fox" matches Fox Tales but not Blue Note Walk.
        assertFalse(OnlineUser.texts(results).contains("Blue Note Walk"));
        View album = LibraryUser.startNext(search).getWindow().getDecorView();
        OnlineUser.waitFor(() -> OnlineUser.texts(album).containsAll(List.of("Hidden Den", "Red Autumn")));

        // Reusing the same field replaces the earlier results; the Artists tab is opened before
        // the artist is tapped.
        field.setQuery("foxes", true);
        OnlineUser.tap(results, "Artists");
        OnlineUser.tap(results, "The Quiet Foxes");
        View artist = LibraryUser.startNext(search).getWindow().getDecorView();
        OnlineUser.tap(artist, "Top tracks");
        OnlineUser.waitFor(() -> OnlineUser.texts(artist).containsAll(List.of("Hidden Den", "Red Autumn")));
        // Heatwave is not among The Quiet Foxes' top tracks, so the list belongs to that artist
        // only.
        assertFalse(OnlineUser.texts(artist).contains("Heatwave"));
    }
}
