/*
 * Runs the music service's screens against the online server with one speaker: a signed-in open
 * that ends at the subscription notices, browsing, editing the account's playlists, playing on the
 * speaker, token renewal after 401 answers, and the account's own music with search. Each test
 * stores encrypted credentials in the app's preferences before the app starts, so the app signs in
 * by itself; paid tests first make the server's account active. Rows open separate activities, so
 * helpers wait on each one's window, and backToMenu returns to the menu with Back.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.OnlineServiceFragment;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedActivity;
import com.lge.media.musicflow.onlineservice.embedded.search.OnlineSearchActivity;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeStringSecurity;
import com.lge.media.musicflow.route.SpeakerUser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import speaker.Speaker;
import speaker.Speakers;
import standin.online.JukeService;
import standin.online.OnlineServer;

/**
 * Juke from the services list, against the online stand-in (stubs/online, juke.api.247e.com and
 * *.api.247e.com) and a stand-in speaker. The account was signed in on an earlier run (the app keeps
 * its encrypted credentials); the stand-in's account has no running subscription.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JukeTest {
    /**
     * The server account whose credentials the tests store and whose playlists and favourites they
     * read.
     */
    static final String USER = "lena@example.com";

    private OnlineServer online;
    private Speakers speakers;
    private ActivityController<MainActivity> main;
    /**
     * Set only by openPaidJuke; backToMenu and the openScreen calls use it, so a test that opens
     * the service another way keeps its own local.
     */
    private EmbeddedActivity juke;

    @Before
    public void setUp() throws Exception {
        // a fresh app process: the country check has not run yet, no Juke dialog is up
        OnlineServiceFragment.needToAddJuke = false;
        online = OnlineServer.start();
        // One speaker, the only one the plays use, read as speakers.get(0).
        speakers = Speakers.start(1);
    }

    @After
    public void tearDown() {
        // the speakers go first, while the player still shows their last answers
        SpeakerUser.leave(speakers);
        // main stays null if a test fails before opening the app, and then there is no activity to
        // close.
        if (main != null) {
            // the user closes the app (Back on its main screen)
            main.get().finish();
            // Runs the rest of the lifecycle so the main activity's stop and destroy steps happen
            // before the server goes away.
            main.pause().stop().destroy();
        }
        OnlineServer.stop();
    }

    /** What an earlier sign-in left in the app's preferences: the credentials, encrypted. */
    static void signedInBefore(String user, String password) throws Exception {
        // Uses the preference file and keys the app reads, with values passed through
        // JukeStringSecurity.encrypt so the app can decrypt them; commit writes at once, so they
        // are in place before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("JUKE_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("KEY_LOGIN_ID", JukeStringSecurity.encrypt(user))
                .putString("KEY_LOGIN_PASSWORD", JukeStringSecurity.encrypt(password))
                .putBoolean("KEY_IS_LOGGED_IN", true).commit();
    }

    /** Starts the app and opens Juke from the music cover, which lists it once the country check has answered. */
    private EmbeddedActivity openJuke() throws Exception {
        // Kept in the field so tearDown can close the app.
        main = OnlineUser.start(speakers);
        return OnlineUser.openService(main, "Juke");
    }

    private static Dialog shownDialog(String text) {
        // The dialog must still be showing and hold the text somewhere in its window; dialogs
        // shown earlier and closed do not count.
        OnlineUser.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && LibraryUser.find(d.getWindow().getDecorView(), text) != null));
        // The filter repeats the wait's test because waitFor only reports success; findFirst
        // returns the first match in shown order.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && LibraryUser.find(d.getWindow().getDecorView(), text) != null).findFirst().get();
    }

    @Test
    public void opensSignsInAndStopsAtTheSubscriptionDialog() throws Exception {
        signedInBefore(USER, "secret");
        EmbeddedActivity juke = openJuke();
        View screen = juke.getWindow().getDecorView();

        Dialog notice = shownDialog("The Juke service is ending.");
        ((AlertDialog) notice).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The termination flag is awaited only after the ending notice is confirmed.
        OnlineUser.waitFor(() -> JukeAccountManager.getInstance().getTermination());
        Dialog subscription = shownDialog("Your premium Juke subscription has expired.");
        assertFalse(JukeAccountManager.getInstance().isPremiumUser());
        // The expiry date the app keeps is the server's string value unchanged.
        assertEquals(online.juke.account(USER).subscribedUntil, JukeAccountManager.getInstance().getExpiryDate());

        ((AlertDialog) subscription).getButton(Dialog.BUTTON_POSITIVE).performClick();
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Juke FM"));
        OnlineUser.tap(screen, "My playlists");
        // The expired-subscription dialog comes again on this menu row instead of the playlists,
        // which stay hidden.
        shownDialog("Your premium Juke subscription has expired.");
        assertFalse(OnlineUser.texts(screen).contains("Lieblingslieder"));
    }

    /** The account is paid (only a test does this), signed in; Juke's menu once it shows. */
    private View openPaidJuke() throws Exception {
        // Set on the server before signing in, so the sign-in at open sees a running subscription.
        online.juke.account(USER).subscribedUntil = "2099-12-31T00:00:00Z";
        online.juke.account(USER).active = true;
        signedInBefore(USER, "secret");
        juke = openJuke();
        View screen = juke.getWindow().getDecorView();
        // "My music" marks the menu as loaded; backToMenu looks for the same row.
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("My music"));
        return screen;
    }

    private void backToMenu(View screen) {
        // No limit on tries: each Back is followed by 100 ms of idle time for the screen to
        // change, and the loop stops only once the menu's "My music" row is visible.
        while (!OnlineUser.texts(screen).contains("My music")) {
            juke.onBackPressed();
            OnlineUser.idle(100);
        }
    }

    /** Taps the row that opens another screen: that screen, once the text shows on it. */
    private static Activity openScreen(Activity from, String row, String text) {
        OnlineUser.tap(from.getWindow().getDecorView(), row);
        // The tapped row starts a new activity; startNext yields it, and its window is polled
        // until the text shows.
        Activity next = LibraryUser.startNext(from);
        OnlineUser.waitFor(() -> OnlineUser.texts(view(next)).contains(text));
        return next;
    }

    private static View view(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void browsesTheCatalogBehindTheCheck() throws Exception {
        View screen = openPaidJuke();
        assertTrue(JukeAccountManager.getInstance().isPremiumUser());

        OnlineUser.tap(screen, "New & recommended");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Zugvogel"));
        View album = view(openScreen(juke, "Stadtlichter", "Ringbahn"));
        assertTrue(OnlineUser.texts(album).contains("Neonregen"));

        backToMenu(screen);
        OnlineUser.tap(screen, "Mixtapes");
        View mixtape = view(openScreen(juke, "Sonntagmorgen", "Aurora"));
        assertTrue(OnlineUser.texts(mixtape).containsAll(List.of("Blue Monday Morning", "Nebel")));
        // the tracks fetched one by one take the places of their entries, a repeated one both
        View road = view(openScreen(juke, "Roadtrip Nord", "Kranichflug"));
        OnlineUser.waitFor(() -> OnlineUser.texts(road).contains("Lena Sommer"));
        // Keeps only the three titles in screen order, so the expected list has four entries with
        // Ringbahn at index 0 and 3, the repeated track filled into both its entries.
        List<String> rows = OnlineUser.texts(road).stream()
                .filter(List.of("Ringbahn", "Kranichflug", "Polarnacht")::contains).collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("Ringbahn", "Kranichflug", "Polarnacht", "Ringbahn"), rows);
        // Two rows name the same artist, counted by substring since a row may hold more than the
        // name.
        assertEquals(2, OnlineUser.texts(road).stream().filter(t -> t.contains("Jonas Reiter")).count());

        backToMenu(screen);
        View charts = view(openScreen(juke, "Charts", "Neonregen"));
        assertTrue(OnlineUser.texts(charts).contains("Kranichflug"));

        backToMenu(screen);
        // The radio row opens in the menu's own window, so it is tapped and awaited there without
        // openScreen.
        OnlineUser.tap(screen, "Juke FM");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Juke FM Jazz"));

        backToMenu(screen);
        OnlineUser.tap(screen, "Genres");
        View genre = view(openScreen(juke, "Pop & rock", "Stadtlichter"));
        assertTrue(OnlineUser.texts(genre).contains("Nordlicht"));
    }

    private static void toast(String text) {
        // Compares with the latest toast only, so an older toast with the same text also passes
        // unless toasts are reset first.
        OnlineUser.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the name into the playlist name dialog the app shows and confirms it. */
    private static void enterName(String name) {
        // Waits for a showing dialog with the name field, so a list dialog shown before it is not
        // taken for the name dialog.
        OnlineUser.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.new_playlist_name) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_playlist_name)).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void editsMyPlaylists() throws Exception {
        View screen = openPaidJuke();
        // Local name for the server's service; the activity field of the same name is reached as
        // this.juke below.
        JukeService juke = online.juke;
        OnlineUser.tap(screen, "My playlists");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Abendruhe"));
        OnlineUser.overflow(screen, "Abendruhe", "Rename playlist");
        enterName("Abendstille");
        // The rename counts once the server finds the playlist under its new name.
        OnlineUser.waitFor(() -> juke.playlistNamed(USER, "Abendstille") != null);
        JukeService.Playlist evening = juke.playlistNamed(USER, "Abendstille");

        View list = view(openScreen(this.juke, "Abendstille", "Die Kraniche"));
        OnlineUser.overflow(list, "Nebel", "Remove from playlist");
        toast("Removed from the playlist");
        OnlineUser.waitFor(() -> !OnlineUser.texts(list).contains("Nebel"));
        // The removed track is gone from the server's playlist and the two left keep their order.
        assertEquals(List.of("t10", "t8"), evening.tracks);

        backToMenu(screen);
        OnlineUser.tap(screen, "New & recommended");
        View album = view(openScreen(this.juke, "Stadtlichter", "Ringbahn"));
        OnlineUser.overflow(album, "Ringbahn", "Add to playlist");
        OnlineUser.chooseInDialog("Lieblingslieder");
        JukeService.Playlist favourites = juke.playlistNamed(USER, "Lieblingslieder");
        toast("Added to Lieblingslieder");
        // The chosen track t12 is appended after the playlist's existing t1 and t6.
        assertEquals(List.of("t1", "t6", "t12"), favourites.tracks);
        // a track of the playlist on screen added to another one: the toast names that other one
        ShadowToast.reset();
        // list is still the renamed playlist's screen from before, now with the album screen
        // opened after it.
        OnlineUser.overflow(list, "Heimkehr", "Add to playlist");
        OnlineUser.chooseInDialog("Lieblingslieder");
        toast("Added to Lieblingslieder");
        assertTrue(favourites.tracks.contains("t8"));

        OnlineUser.overflow(album, "Neonregen", "Add to playlist");
        OnlineUser.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Creating a playlist from the add dialog leads to the name dialog that enterName fills.
        LibraryUser.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Create new playlist");
        enterName("Neu");
        toast("Playlist created");
        // The new playlist starts with just the track it was created from, t11.
        assertEquals(List.of("t11"), juke.playlistNamed(USER, "Neu").tracks);

        backToMenu(screen);
        OnlineUser.tap(screen, "My playlists");
        OnlineUser.overflow(screen, "Lieblingslieder", "Delete playlist");
        // Deletion is checked on the server first, then on the list.
        OnlineUser.waitFor(() -> juke.playlistNamed(USER, "Lieblingslieder") == null);
        OnlineUser.waitFor(() -> !OnlineUser.texts(screen).contains("Lieblingslieder"));
    }

    @Test
    public void playsRadioAlbumTrackAndPlaylistOnTheSpeaker() throws Exception {
        View screen = openPaidJuke();
        Speaker speaker = speakers.get(0);
        OnlineUser.tap(screen, "Juke FM");
        OnlineUser.tap(screen, "Juke FM Pop");
        // The first wait covers choosing the speaker; the radio's CP_ADD_PLAYLIST carries four
        // items in one message.
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("CP_ADD_PLAYLIST").isEmpty());
        JsonObject radio = speaker.received("CP_PLAY_URL").get(0);
        assertEquals(4, speaker.received("CP_ADD_PLAYLIST").get(0).getAsJsonArray("item").size());
        // Radio and album plays both carry type 6, once as cptype and once as cp_type in the
        // metadata.
        assertEquals(6, radio.get("cptype").getAsInt());
        assertTrue(radio.get("url").getAsString().endsWith("/samples/t11"));

        backToMenu(screen);
        OnlineUser.tap(screen, "New & recommended");
        View album = view(openScreen(juke, "Nordlicht", "Polarnacht"));
        OnlineUser.tap(album, "Polarnacht");
        // A single album track goes as LOCAL_PLAY_URL rather than CP_PLAY_URL, so later plays are
        // counted on that list.
        OnlineUser.waitFor(() -> !speaker.received("LOCAL_PLAY_URL").isEmpty());
        JsonObject track = speaker.received("LOCAL_PLAY_URL").get(0);
        assertTrue(track.get("url").getAsString().endsWith("/samples/t2"));
        JsonObject meta = track.getAsJsonObject("metadata");
        assertEquals(6, meta.get("cp_type").getAsInt());
        assertEquals("t2", meta.get("object_id").getAsString());
        // The metadata carries the account's current access token.
        assertEquals(JukeAccountManager.getInstance().getAccessToken(), meta.get("accessToken").getAsString());

        // Played from the row on the menu's list, beneath the open album screen.
        OnlineUser.overflow(screen, "Zugvogel", "Play album");
        OnlineUser.waitFor(() -> speaker.received("LOCAL_PLAY_URL").size() == 2);
        assertTrue(speaker.received("LOCAL_PLAY_URL").get(1).get("url").getAsString().endsWith("/samples/t6"));

        backToMenu(screen);
        OnlineUser.tap(screen, "My playlists");
        OnlineUser.overflow(screen, "Lieblingslieder", "Play playlist");
        OnlineUser.waitFor(() -> speaker.received("LOCAL_PLAY_URL").size() == 3);
        // The third LOCAL_PLAY_URL; the playlist starts at its first track, t1.
        assertTrue(speaker.received("LOCAL_PLAY_URL").get(2).get("url").getAsString().endsWith("/samples/t1"));
    }

    @Test
    public void refreshesTheTokenWhenTheServiceAnswers401() throws Exception {
        View screen = openPaidJuke();
        String token = JukeAccountManager.getInstance().getAccessToken();
        // After this the server refuses the stored token, so the playlists only load if the app
        // renews it and retries.
        online.juke.expireTokens();
        OnlineUser.tap(screen, "My playlists");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Abendruhe"));
        assertFalse(token.equals(JukeAccountManager.getInstance().getAccessToken()));

        // the overflow menu's favourite lookup and the playlist dialog refresh the token too
        // (the menus answer once every entry has its track)
        View list = view(openScreen(juke, "Lieblingslieder", "Lena Sommer"));
        String second = JukeAccountManager.getInstance().getAccessToken();
        online.juke.expireTokens();
        // The first call opens the menu and starts the lookups; the call below is repeated until
        // the menu lists the refreshed entry.
        OnlineUser.overflowItems(list, "Erster Schnee");
        OnlineUser.waitFor(() -> !second.equals(JukeAccountManager.getInstance().getAccessToken()));
        OnlineUser.waitFor(() -> OnlineUser.overflowItems(list, "Erster Schnee").contains("Remove from my music"));

        backToMenu(screen);
        OnlineUser.tap(screen, "Mixtapes");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Sonntagmorgen"));
        // A third expiry just before the add, so the playlist request meets a refused token.
        online.juke.expireTokens();
        OnlineUser.overflow(screen, "Sonntagmorgen", "Add to playlist");
        OnlineUser.chooseInDialog("Abendruhe");
        OnlineUser.waitFor(() -> online.juke.playlistNamed(USER, "Abendruhe").tracks.size() == 6);
        // The playlist's three tracks stay first and the mixtape's t3, t9, t5 follow in order; t5
        // appears twice, so a track already present is added again.
        assertEquals(List.of("t10", "t5", "t8", "t3", "t9", "t5"), online.juke.playlistNamed(USER, "Abendruhe").tracks);
    }

    @Test
    public void opensMyMusicArtistPageAndSearch() throws Exception {
        View screen = openPaidJuke();
        // My music opens its own activity; its tabs are tapped within that window.
        Activity music = openScreen(juke, "My music", "Mara Blue");
        OnlineUser.tap(view(music), "Albums");
        OnlineUser.waitFor(() -> OnlineUser.texts(view(music)).containsAll(List.of("Nordlicht", "Blue Notes")));
        OnlineUser.tap(view(music), "Artists");
        // the favourite artist's page shows the account's favourite tracks of that artist
        View artist = view(openScreen(music, "Lena Sommer", "Polarnacht"));
        assertTrue(OnlineUser.texts(artist).contains("Erster Schnee"));
        assertFalse(OnlineUser.texts(artist).contains("Aurora"));

        // Search is opened from the service activity's menu, not from the My music screen.
        shadowOf(juke).clickMenuItem(R.id.media_search_menu_item);
        OnlineSearchActivity search = (OnlineSearchActivity) LibraryUser.startNext(juke);
        View found = view(search);
        ((SearchView) MenuItemCompat.getActionView(search.getSearchMenuItem())).setQuery("regen", true);
        OnlineUser.waitFor(() -> OnlineUser.texts(found).contains("Tracks"));
        OnlineUser.tap(found, "Tracks");
        OnlineUser.waitFor(() -> OnlineUser.texts(found).contains("Neonregen"));
        OnlineUser.overflow(found, "Neonregen", "Add to my music");
        // Success is read from the server's favourites, t11 being the found track.
        OnlineUser.waitFor(() -> online.juke.account(USER).favoriteTracks.contains("t11"));
    }
}
