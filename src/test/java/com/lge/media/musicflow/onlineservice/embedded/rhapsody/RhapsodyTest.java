package com.lge.media.musicflow.onlineservice.embedded.rhapsody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedActivity;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyMainMenuFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayList;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayListInfo;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import speaker.Speaker;
import speaker.Speakers;
import standin.online.OnlineServer;

/**
 * Rhapsody from the music cover's tile, against the online stand-in (stubs/online) and a stand-in
 * speaker: the account check, browsing, album tracks and playing on the speaker, which gets the
 * account with each track and fetches it itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RhapsodyTest {
    private static final String LOGON = "sam@example.com";

    private OnlineServer online;
    private Speakers speakers;
    private ActivityController<MainActivity> main;
    private EmbeddedActivity rhapsody;
    private View screen;

    @Before
    public void setUp() throws Exception {
        online = OnlineServer.start();
        speakers = Speakers.start(1);
        main = OnlineUser.start(speakers);
    }

    @After
    public void tearDown() {
        OnlineServer.stop();
        SpeakerUser.leave(speakers);
    }

    /**
     * The account the app holds from an earlier sign-in (the app has no sign-in screen of its own), then
     * Rhapsody opened from its tile on the music cover.
     */
    private void open(String password, String accountType) {
        RhapsodyAccountManager account = RhapsodyAccountManager.getInstance(RuntimeEnvironment.getApplication());
        account.setLoginId(LOGON);
        account.setLoginPassword(password);
        account.setCobrandId("40134");
        account.setAccountType(accountType);
        RhapsodyPlayListInfo.getInstance().setPlaylists(new ArrayList<RhapsodyPlayList>());
        // the music cover opens the speaker's services once the speaker shows among the routes
        OnlineUser.waitFor(() -> SpeakerRouteFragment.hasSpeakers() && SpeakerRouteFragment.hasSpeakersWithoutTX());
        rhapsody = OnlineUser.openService(main, "Rhapsody");
        screen = rhapsody.getWindow().getDecorView();
    }

    /** Taps the album in the list shown: its tracks screen, once the tracks' images have come. */
    private View openAlbum(String album, String track) {
        OnlineUser.tap(screen, album);
        Activity tracks = LibraryUser.startNext(rhapsody);
        View view = tracks.getWindow().getDecorView();
        OnlineUser.waitFor(() -> OnlineUser.texts(view).contains(track)
                && online.rhapsody.calls.stream().anyMatch(c -> c.startsWith("metadata/getImageForAlbums")));
        OnlineUser.idle(300);
        return view;
    }

    @Test
    public void opensHomeAfterTheAccountCheck() {
        open("secret", "RHAPSODY_PREMIER");
        OnlineUser.waitFor(() -> !RhapsodyPlayListInfo.getInstance().getPlaylists().isEmpty());
        assertTrue(OnlineUser.texts(screen).containsAll(
                List.of("Rhapsody", "New releases", "Popular", "Featured", "Library", "Browse", "Radio")));
        assertEquals("Road trip", RhapsodyPlayListInfo.getInstance().getPlaylists().get(0).name);
        assertTrue(online.rhapsody.calls.get(0).startsWith("account/getMemberCobrandDetails?"));

        // the screen restored in a restarted process, which has lost the title that opening it set
        ActivityController<EmbeddedActivity> again = Robolectric.buildActivity(EmbeddedActivity.class, rhapsody.getIntent()).setup();
        RhapsodyMainMenuFragment.mCPTitle = null;
        View restored = again.recreate().get().getWindow().getDecorView();
        OnlineUser.waitFor(() -> OnlineUser.texts(restored).contains("Rhapsody")
                && online.rhapsody.calls.stream().filter(c -> c.startsWith("library/getAllPlaylistsInLibrary")).count() == 3);
        again.pause().stop().destroy();
    }

    /** A member name or password that Rhapsody refuses: the account is dropped, the services list shows. */
    @Test
    public void refusedAccountIsDroppedAndTheServicesListShows() {
        open("wrong", "RHAPSODY_PREMIER");
        OnlineUser.waitFor(() -> "The member name or password is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).containsAll(List.of("Deezer", "TuneIn")));
        assertNull(RhapsodyAccountManager.getInstance(rhapsody).getLoginId());
        assertTrue(RhapsodyPlayListInfo.getInstance().getPlaylists().isEmpty());
    }

    @Test
    public void playsAnAlbumTrackFromNewReleasesOnTheSpeaker() {
        open("secret", "RHAPSODY_PREMIER");
        Speaker speaker = speakers.get(0);
        OnlineUser.tap(screen, "New releases");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Fox Tales"));
        // best ranked first
        List<String> texts = OnlineUser.texts(screen);
        assertTrue(texts.indexOf("Summer Static") < texts.indexOf("Neon Hearts"));
        assertTrue(texts.indexOf("Neon Hearts") < texts.indexOf("Fox Tales"));
        assertFalse(texts.contains("First Light"));

        View album = openAlbum("Fox Tales", "Red Autumn");
        texts = OnlineUser.texts(album);
        assertTrue(texts.containsAll(List.of("The Quiet Foxes", "2018", "Hidden Den", "3:19", "4:01")));
        assertTrue(texts.indexOf("Hidden Den") < texts.indexOf("Red Autumn"));

        OnlineUser.tap(album, "Red Autumn");
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("LOCAL_PLAY_URL").isEmpty());
        JsonObject play = speaker.received("LOCAL_PLAY_URL").get(0);
        JsonObject meta = play.getAsJsonObject("metadata");
        assertEquals("Red Autumn", meta.get("title").getAsString());
        assertEquals(3, meta.get("cp_type").getAsInt());
        assertEquals("Tra.708", meta.get("trackId").getAsString());
        assertEquals("TRACK", meta.get("contentsType").getAsString());
        assertEquals("1001", meta.get("actionId").getAsString());
        assertEquals(LOGON, meta.get("logon").getAsString());
        assertEquals("http://direct.rhapsody.com/preview/Tra.708", play.get("url").getAsString());
        OnlineUser.waitFor(() -> speaker.getFetched().contains("http://direct.rhapsody.com/preview/Tra.708 8044"));

        // opened again with the speaker chosen, Rhapsody's home hands the account to the speaker
        OnlineUser.openTile(main, "Rhapsody");
        OnlineUser.waitFor(() -> !speaker.received("RHAPSODY_LOGON").isEmpty());
        JsonObject logon = speaker.received("RHAPSODY_LOGON").get(0);
        assertEquals(LOGON, logon.get("logon").getAsString());
        assertEquals("40134", logon.get("cobrandId").getAsString());
        assertFalse(logon.get("logout").getAsBoolean());
    }

    /** "Play next" asks the speaker to put the track after the one playing, "Add to queue" at the end. */
    @Test
    public void queuesNextAndLast() {
        open("secret", "RHAPSODY_PREMIER");
        Speaker speaker = speakers.get(0);
        OnlineUser.tap(screen, "Popular");
        OnlineUser.tap(screen, "Tracks");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("City Lights")
                && online.rhapsody.calls.stream().anyMatch(c -> c.startsWith("metadata/getImageForAlbums")));
        OnlineUser.idle(300);
        OnlineUser.tap(screen, "Heatwave");
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("LOCAL_PLAY_URL").isEmpty());
        int sent = speaker.received("ADD_PLAYLIST").size();
        OnlineUser.overflow(screen, "Radio Waves", "Play next");
        OnlineUser.waitFor(() -> speaker.received("ADD_PLAYLIST").size() == sent + 1);
        assertAdded(speaker.received("ADD_PLAYLIST").get(sent), 0, "Radio Waves");
        OnlineUser.overflow(screen, "City Lights", "Add to queue");
        OnlineUser.waitFor(() -> speaker.received("ADD_PLAYLIST").size() == sent + 2);
        assertAdded(speaker.received("ADD_PLAYLIST").get(sent + 1), 1, "City Lights");
    }

    /** An ADD_PLAYLIST of one track, at the position (0 after the current one, 1 at the end). */
    private static void assertAdded(JsonObject add, int position, String title) {
        assertEquals(position, add.get("position").getAsInt());
        assertEquals(1, add.getAsJsonArray("item").size());
        assertEquals(title, add.getAsJsonArray("item").get(0).getAsJsonObject().get("title").getAsString());
    }

    /** An expired account (type RHAPSODY_25) is told so, and nothing reaches the speaker. */
    @Test
    public void expiredAccountIsRefusedPlay() {
        open("secret", "RHAPSODY_25");
        Speaker speaker = speakers.get(0);
        OnlineUser.tap(screen, "New releases");
        View album = openAlbum("Fox Tales", "Red Autumn");
        OnlineUser.tap(album, "Red Autumn");
        OnlineUser.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(OnlineUser.texts(dialog.getWindow().getDecorView()).contains("Your Rhapsody account has expired."));
        OnlineUser.idle(500);
        assertTrue(speaker.received("LOCAL_PLAY_URL").isEmpty());
    }

    /**
     * A long playlist comes in pages of 30 as the list is scrolled to its end, one page at a time; the
     * album images of each page line up with its tracks, so a track of the last page plays with its own.
     */
    @Test
    public void pagesAFeaturedPlaylistWithItsImages() {
        open("secret", "RHAPSODY_PREMIER");
        Speaker speaker = speakers.get(0);
        OnlineUser.tap(screen, "Featured");
        OnlineUser.tap(screen, "Featured playlists");
        OnlineUser.tap(screen, "Everything Twice");
        RecyclerView list = screen.findViewById(android.R.id.list);
        OnlineUser.waitFor(() -> list.getAdapter().getItemCount() == 30);
        list.scrollToPosition(29);
        list.scrollBy(0, 1000);
        OnlineUser.waitFor(() -> list.getAdapter().getItemCount() == 35);
        list.scrollBy(0, 1000);
        OnlineUser.idle(1000);
        assertEquals(35, list.getAdapter().getItemCount());
        assertEquals(2, online.rhapsody.calls.stream().filter(c -> c.startsWith("metadata/getTracksForPlaylist")
                && c.contains("playlistId=pp.903") && !c.contains("start=60")).count());

        list.scrollToPosition(34);
        OnlineUser.idle(300);
        list.findViewHolderForAdapterPosition(34).itemView.performClick();
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("LOCAL_PLAY_URL").isEmpty());
        JsonObject meta = speaker.received("LOCAL_PLAY_URL").get(0).getAsJsonObject("metadata");
        assertEquals("Open Road", meta.get("title").getAsString());
        assertEquals(34, meta.get("play_index").getAsInt());
        assertEquals("http://direct.rhapsody.com/imageserver/images/Alb.601/500x500.jpg", meta.get("albumart").getAsString());
    }
}
