/*
 * Exercises the TuneIn screen against the online server and one speaker. setUp opens the service
 * from the main activity and waits until its root list shows "Local Radio", so every test starts
 * from that root. The tests browse categories and back out with onBackPressed. They add and remove
 * presets through a row's overflow menu and check them on the server under the serial the app
 * keeps in shared preferences. They also play stations and inspect the commands the speaker
 * received. screen is the activity's decor view, in which tests look for visible texts.
 */
package com.lge.media.musicflow.onlineservice.embedded.tunein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedActivity;
import com.lge.media.musicflow.route.SpeakerUser;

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
import standin.online.OnlineServer;

/**
 * TuneIn from the music cover's tile, against the online stand-in's directory (stubs/online) and a
 * stand-in speaker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TuneInTest {
    private OnlineServer online;
    private Speakers speakers;
    private EmbeddedActivity tunein;
    private View screen;

    @Before
    public void setUp() throws Exception {
        // The returned server is kept so that tests can read its preset store directly.
        online = OnlineServer.start();
        speakers = Speakers.start(1);
        ActivityController<MainActivity> main = OnlineUser.start(speakers);
        tunein = OnlineUser.openService(main, "TuneIn");
        screen = tunein.getWindow().getDecorView();
        // Waiting here means each test begins only after the root list has loaded.
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Local Radio"));
    }

    @After
    public void tearDown() {
        OnlineServer.stop();
        SpeakerUser.leave(speakers);
    }

    @Test
    public void browsesDownAndBackUp() {
        OnlineUser.tap(screen, "Music");
        OnlineUser.tap(screen, "Jazz");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Blue Note Radio"));
        assertTrue(OnlineUser.texts(screen).contains("Jazz FM"));

        // Each back press goes up one level: from the jazz station list to Genres, then from
        // Genres to the root; a third press at the root finishes the activity.
        tunein.onBackPressed();
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Genres"));
        assertTrue(OnlineUser.texts(screen).containsAll(List.of("Jazz", "Rock")));
        tunein.onBackPressed();
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Local Radio"));
        assertFalse("Recents is not shown", OnlineUser.texts(screen).contains("Recents"));
        tunein.onBackPressed();
        assertTrue(tunein.isFinishing());
    }

    @Test
    public void addsAndRemovesPreset() {
        OnlineUser.tap(screen, "Local Radio");
        OnlineUser.overflow(screen, "Jazz FM", "Add to favorites");
        // Adding a preset is not immediate, so the test polls the server's preset list rather than
        // asserting right after the menu click.
        OnlineUser.waitFor(() -> !online.tunein.presets(serial()).isEmpty());
        // Only Jazz FM's id is stored; the same id appears in that station's stream URL in the
        // playback tests.
        assertEquals(List.of("s1001"), online.tunein.presets(serial()));
        OnlineUser.waitFor(() -> "Added to favorites".equals(ShadowToast.getTextOfLatestToast()));
        OnlineUser.overflow(screen, "City News Talk", "Add to favorites");
        // Only the count is waited for here; which second id was stored is checked after the
        // removal below.
        OnlineUser.waitFor(() -> online.tunein.presets(serial()).size() == 2);

        // Back to the root, then into the presets list, which now holds both stations.
        tunein.onBackPressed();
        OnlineUser.tap(screen, "My Presets");
        // a station played from the presets, then one removed: the other one is listed again
        Speaker speaker = speakers.get(0);
        OnlineUser.tap(screen, "Jazz FM");
        // playOn chooses the speaker by name and waits until that speaker has received a playlist
        // command, so the station is playing before one preset is removed.
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("CP_ADD_PLAYLIST").isEmpty());
        OnlineUser.overflow(screen, "Jazz FM", "Remove from favorites");
        // Texts are read from the list view alone, so the screen's other texts do not enter the
        // equality check.
        View list = screen.findViewById(android.R.id.list);
        OnlineUser.waitFor(() -> OnlineUser.texts(list).equals(List.of("City News Talk")));
        // After Jazz FM is removed, only City News Talk's id stays on the server.
        assertEquals(List.of("s1005"), online.tunein.presets(serial()));
    }

    @Test
    public void playsStationOnSpeaker() {
        Speaker speaker = speakers.get(0);
        OnlineUser.tap(screen, "Local Radio");
        OnlineUser.tap(screen, "Jazz FM");
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("CP_ADD_PLAYLIST").isEmpty());
        JsonObject play = speaker.received("CP_PLAY_URL").get(0);
        // The speaker receives the stream address the station resolves to, not a playlist.
        assertEquals("http://opml.radiotime.com/Stream/s1001-a.mp3", play.get("url").getAsString());
        assertEquals(0, play.get("cptype").getAsInt());
        JsonObject item = speaker.received("CP_ADD_PLAYLIST").get(0).getAsJsonArray("item").get(0).getAsJsonObject();
        assertEquals("Jazz FM", item.get("title").getAsString());
        assertTrue(item.get("isradio").getAsBoolean());
    }

    /** Each playlist format the stations answer with plays its first entry; a direct stream plays as is. */
    @Test
    public void playsFirstEntryOfEveryPlaylistFormat() {
        Speaker speaker = speakers.get(0);
        // Each row gives a category, an optional sub-category (null when the category lists
        // stations directly), a station name and the URL the speaker must be sent. The rows cover
        // stations whose answers come in different playlist formats.
        String[][] stations = {
                {"Music", "Jazz", "Jazz FM", "http://opml.radiotime.com/Stream/s1001-a.mp3"},
                {"Music", "Rock", "Rock One", "http://opml.radiotime.com/Stream/s1002-a.mp3"},
                {"Music", "Jazz", "Blue Note Radio", "http://opml.radiotime.com/Stream/s1003-a.wma"},
                {"Music", "Rock", "Garage Rock", "http://opml.radiotime.com/Stream/s1004-a.wma"},
                {"Talk", null, "City News Talk", "http://opml.radiotime.com/Stream/s1005.mp3"}};
        for (String[] station : stations) {
            OnlineUser.tap(screen, station[0]);
            if (station[1] != null) {
                OnlineUser.tap(screen, station[1]);
            }
            // The speaker's log keeps commands from earlier rows, so the count taken before the
            // tap lets the wait and the assertion pick the command this station caused.
            int before = speaker.received("CP_PLAY_URL").size();
            OnlineUser.tap(screen, station[2]);
            OnlineUser.playOn(speaker.getName(), () -> speaker.received("CP_PLAY_URL").size() > before);
            // The station name serves as the assertion message, so a failure names the row that
            // broke.
            assertEquals(station[2], station[3], speaker.received("CP_PLAY_URL").get(before).get("url").getAsString());
            // Rows sit one or two levels deep, so back is pressed, with 200 ms idle after each
            // press, until the root list shows again.
            while (!OnlineUser.texts(screen).contains("Local Radio")) {
                tunein.onBackPressed();
                OnlineUser.idle(200);
            }
        }
    }

    private String serial() {
        // This returns null until the app has stored a serial, so it is read on each call and not
        // cached in setUp.
        return tunein.getSharedPreferences("shared_prefs", 0).getString("tunein_serial", null);
    }
}
