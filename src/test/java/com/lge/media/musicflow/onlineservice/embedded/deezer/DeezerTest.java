/*
 * Drives the Deezer screen, opened from the music cover, against the online server and one
 * speaker, covering sign-in, browsing, favourite and playlist edits, paging and playing on the
 * speaker. Before each test, setUp resets the favourites cache in the DeezerFavoriteInfo
 * singleton, starts the server, a speaker and the app, and opens Deezer; tearDown stops them. Most
 * tests call signIn first, then move through rows with open, openTracks and backToMenu. They check
 * both the screen's texts and the account records the server keeps in DeezerService.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedActivity;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import speaker.Speaker;
import speaker.Speakers;
import standin.online.DeezerService;
import standin.online.OnlineServer;

/**
 * Deezer from the music cover's tile, against the online stand-in (stubs/online) and a stand-in
 * speaker: sign-in, browsing, library edits and playing on the speaker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeezerTest {
    /**
     * The mail is the key for the account on the server, through online.deezer.user(MAIL).
     */
    private static final String MAIL = "alex@example.com";

    /**
     * Kept so that tests can read and change the server's account state, such as favourites,
     * playlists and premium.
     */
    private OnlineServer online;
    private Speakers speakers;
    private EmbeddedActivity deezer;
    private View screen;

    @Before
    public void setUp() throws Exception {
        // a fresh app process holds no favourites cache yet
        DeezerFavoriteInfo.getInstance().clearPlaylist();
        // signIn waits for this flag to turn true; without the reset, a flag left from an earlier
        // test would let signIn return before this test's favourites had loaded.
        DeezerFavoriteInfo.getInstance().setHasFavorite(false);
        online = OnlineServer.start();
        speakers = Speakers.start(1);
        ActivityController<MainActivity> main = OnlineUser.start(speakers);
        // All taps and texts on the Deezer menus search this one decor view.
        deezer = OnlineUser.openService(main, "Deezer");
        screen = deezer.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        OnlineServer.stop();
        SpeakerUser.leave(speakers);
    }

    private void signIn() {
        OnlineUser.signInToDeezer(MAIL, "secret");
        // Sign-in only counts as done once the favourites batch has answered, because the later
        // menus depend on what it loaded.
        OnlineUser.waitFor(() -> DeezerFavoriteInfo.getInstance().getHasFavorite());
    }

    /** Taps the rows one after the other on the Deezer screen. */
    private void open(String... rows) {
        for (String row : rows) {
            // Each tap waits for its row to show, so a row that the previous tap's request brings
            // in is found once that request answers.
            OnlineUser.tap(screen, row);
        }
    }

    /** Back until the Deezer menu shows. */
    private void backToMenu() {
        // How many Back presses this takes depends on how deep the earlier steps went.
        while (!OnlineUser.texts(screen).contains("What's hot")) {
            deezer.onBackPressed();
            OnlineUser.idle(100);
        }
    }

    /** Taps the row that opens a track list: the tracks screen it starts, once its rows show. */
    private View openTracks(String row, String firstTrack) {
        OnlineUser.tap(screen, row);
        // A track list opens as a new activity, so its rows are read from that activity's window,
        // not from screen.
        Activity tracks = LibraryUser.startNext(deezer);
        View view = tracks.getWindow().getDecorView();
        // Rows come in over the network, so the first track showing means the list has loaded.
        OnlineUser.waitFor(() -> OnlineUser.texts(view).contains(firstTrack));
        return view;
    }

    /** A request that fails without an HTTP status (nothing answers) still reaches the screen. */
    @Test
    public void saysSoWhenSignInCannotReachDeezer() {
        // With the server stopped, the sign-in request gets no HTTP status at all.
        OnlineServer.stop();
        OnlineUser.signInToDeezer(MAIL, "secret");
        OnlineUser.waitFor(() -> "Deezer sign-in failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(deezer.getSharedPreferences("shared_prefs", 0).getBoolean("deezer_is_login", false));
    }

    @Test
    public void signsInAndBrowsesEditorialAndRecommendations() {
        signIn();
        DeezerService.User user = online.deezer.user(MAIL);
        // The user id stored in the preferences must be the server's id for this account.
        assertEquals(user.id, deezer.getSharedPreferences("shared_prefs", 0).getLong("deezer_user_id", 0));

        open("What's hot", "Pop", "Charts", "Albums");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Velvet"));
        assertTrue(OnlineUser.texts(screen).contains("Golden Hour"));

        backToMenu();
        open("Recommendations", "Tracks");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("After Dark"));
        assertTrue(OnlineUser.texts(screen).contains("Slow Rain"));
    }

    @Test
    public void opensPlaylistsAlbumArtistAndRadios() {
        signIn();
        open("My playlists");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Evening jazz"));
        List<String> texts = OnlineUser.texts(screen);
        // Comparing indexes checks which section heading each row is listed under.
        assertTrue(texts.indexOf("Loved tracks") < texts.indexOf("My library"));
        assertTrue(texts.indexOf("Road trip") < texts.indexOf("Friends' playlists"));
        // openTracks already waited for City Glow, so the other rows can be checked without
        // waiting.
        assertTrue(OnlineUser.texts(openTracks("Road trip", "City Glow")).containsAll(List.of("Fold", "Window Seat")));

        backToMenu();
        open("My albums");
        assertTrue(OnlineUser.texts(openTracks("Quiet Hours", "Morning Tea")).containsAll(List.of("Slow Rain", "Mira Cole")));

        backToMenu();
        open("My artists");
        View artist = openTracks("Sofia Vale", "Play radio");
        // The artist page shows "Play radio" before its top tracks arrive, so this waits a second
        // time.
        OnlineUser.waitFor(() -> OnlineUser.texts(artist).contains("Top tracks"));
        // top tracks come first, by rank
        assertEquals("Satin Sky", OnlineUser.texts(artist).get(OnlineUser.texts(artist).indexOf("Top tracks") + 1));

        backToMenu();
        open("Radios");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Smooth jazz"));
        texts = OnlineUser.texts(screen);
        assertTrue(texts.indexOf("Pop") < texts.indexOf("Pop hits"));
        assertTrue(texts.indexOf("Jazz") < texts.indexOf("Smooth jazz"));
    }

    @Test
    public void editsFavouritesAndPlaylists() {
        signIn();
        DeezerService.User user = online.deezer.user(MAIL);
        open("My albums");
        OnlineUser.overflow(screen, "Quiet Hours", "Remove from favorites");
        OnlineUser.waitFor(() -> !OnlineUser.texts(screen).contains("Quiet Hours"));
        // The screen only drops the row after the removal; the server record is then checked
        // directly.
        assertTrue(user.albums.isEmpty());

        backToMenu();
        open("What's hot", "All", "Selection");
        OnlineUser.overflow(screen, "Night Lights", "Add to favorites");
        // The server records the favourite as the album id it keeps for Night Lights.
        OnlineUser.waitFor(() -> user.albums.contains(201L));

        backToMenu();
        open("My artists");
        OnlineUser.overflow(screen, "Sofia Vale", "Remove from favorites");
        OnlineUser.waitFor(() -> user.artists.isEmpty());

        backToMenu();
        open("My playlists");
        View jazz = openTracks("Evening jazz", "Morning Tea");
        OnlineUser.overflow(jazz, "Morning Tea", "Add to playlist");
        // The playlist is picked in the list dialog that "Add to playlist" opens.
        OnlineUser.chooseInDialog("Road trip");
        // The second entry in the user's playlists on the server is Road trip.
        DeezerService.Playlist roadTrip = online.deezer.playlist(user.playlists.get(1));
        OnlineUser.waitFor(() -> roadTrip.tracks.contains(308L));
        OnlineUser.overflow(jazz, "Slow Rain", "Add to loved tracks");
        OnlineUser.waitFor(() -> online.deezer.playlist(user.lovedPlaylist).tracks.contains(309L));

        // The tap lands on the Deezer screen, whose playlist list still holds Road trip behind the
        // Evening jazz tracks.
        View road = openTracks("Road trip", "City Glow");
        OnlineUser.overflow(road, "City Glow", "Remove from playlist");
        OnlineUser.waitFor(() -> !OnlineUser.texts(road).contains("City Glow"));
        assertFalse(roadTrip.tracks.contains(302L));
    }

    /** What the account already holds comes from the favourites batch and decides the menus. */
    @Test
    public void menusFollowTheLibraryFromTheFavouritesBatch() {
        signIn();
        open("My playlists");
        View loved = openTracks("Loved tracks", "Lamplight");
        // Which menu items show depends on what the favourites batch reported for the account.
        assertTrue(OnlineUser.overflowItems(loved, "Lamplight").contains("Remove from loved tracks"));
        backToMenu();
        open("What's hot", "All", "Selection");
        assertTrue(OnlineUser.overflowItems(screen, "Quiet Hours").contains("Remove from favorites"));
        assertTrue(OnlineUser.overflowItems(screen, "Night Lights").contains("Add to favorites"));
        View album = openTracks("Night Lights", "Lamplight");
        // Lamplight is already in the loved tracks, so its menu offers no add.
        assertFalse(OnlineUser.overflowItems(album, "Lamplight").contains("Add to loved tracks"));
        assertTrue(OnlineUser.overflowItems(album, "City Glow").contains("Add to loved tracks"));
    }

    /** A long playlist comes in pages: the next one is fetched when the list is scrolled to its end. */
    @Test
    public void pagesPlaylistTracksWhileScrolling() {
        signIn();
        open("Recommendations", "Playlists");
        View top = openTracks("Top 30", "Lamplight");
        RecyclerView list = top.findViewById(android.R.id.list);
        // The first page holds 25 of the playlist's 30 tracks.
        assertEquals(25, list.getAdapter().getItemCount());
        list.scrollToPosition(24);
        // Scrolling past the last row reaches the end of the list, which fetches the next page.
        list.scrollBy(0, 1000);
        OnlineUser.waitFor(() -> list.getAdapter().getItemCount() == 30);
        // Idling and then checking again makes sure that reaching the end twice fetches no further
        // or duplicate page.
        OnlineUser.idle(500);
        assertEquals(30, list.getAdapter().getItemCount());
    }

    @Test
    public void playsRadioTrackAndAlbumOnSpeaker() {
        signIn();
        // Premium is set on the server account before anything is played.
        online.deezer.user(MAIL).premium = true;
        Speaker speaker = speakers.get(0);

        open("Radios", "Pop hits");
        // The radio counts as played once the speaker receives its playlist; playOn picks the
        // speaker when the app asks.
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("CP_ADD_PLAYLIST").isEmpty());
        JsonObject play = speaker.received("CP_PLAY_URL").get(0);
        assertEquals(1, play.get("cptype").getAsInt());
        assertTrue(play.get("url").getAsString().contains("radio_id=31&track_id=321"));
        assertTrue(play.get("url").getAsString().startsWith("https://"));
        // The radio's first playlist reaches the speaker with 10 entries.
        assertEquals(10, speaker.received("CP_ADD_PLAYLIST").get(0).get("size").getAsInt());

        backToMenu();
        open("My albums");
        View album = openTracks("Quiet Hours", "Morning Tea");
        OnlineUser.tap(album, "Slow Rain");
        // Tapping an album track reaches the speaker as LOCAL_PLAY_URL, not as CP_PLAY_URL.
        OnlineUser.waitFor(() -> !speaker.received("LOCAL_PLAY_URL").isEmpty());
        JsonObject local = speaker.received("LOCAL_PLAY_URL").get(0);
        assertTrue(local.get("url").getAsString().contains("track_id=309"));

        // "Play" from the overflow menu sends a second LOCAL_PLAY_URL, for Hush.
        OnlineUser.overflow(album, "Hush", "Play");
        OnlineUser.waitFor(() -> speaker.received("LOCAL_PLAY_URL").size() == 2);
        assertTrue(speaker.received("LOCAL_PLAY_URL").get(1).get("url").getAsString().contains("track_id=311"));
        // Waits until the speaker has actually fetched the URL that the second play sent.
        OnlineUser.waitFor(() -> speaker.getFetched().stream().anyMatch(f -> f.contains("track_id=311") && f.endsWith(" 8044")));
    }
}
