package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.onlineservice.OnlineUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import speaker.Speaker;

/** iHeartRadio talk: topics, their shows, playing a show's next episode on the speaker. */
public class IHeartRadioTalkTest extends IHeartRadioUser {

    /**
     * A show with web clips plays its next episode's own URL, each time the next one; a show with
     * file clips plays the stream URL the service gives for the episode.
     */
    @Test
    public void playsNextEpisodesOfShows() {
        Speaker speaker = speakers.get(0);
        openRefreshing("Talk", "Comedy");
        OnlineUser.tap(screen, "Comedy");
        OnlineUser.tap(screen, "Morning Laughs");
        OnlineUser.playOn(speaker.getName(), () -> speaker.received("CP_ADD_PLAYLIST").size() == 1);
        JsonObject play = speaker.received("CP_PLAY_URL").get(0);
        assertEquals("http://api.iheart.com/stream/episode/9001.mp3", play.get("url").getAsString());
        assertEquals(IHRPlayer.FORMAT_TALK_SHOW, play.get("format").getAsInt());
        assertEquals("CT", play.getAsJsonObject("extraData").get("stationType").getAsString());
        assertEquals("Monday Laughs", added(speaker, 0).get("title").getAsString());

        OnlineUser.tap(screen, "Morning Laughs");
        OnlineUser.waitFor(() -> speaker.received("CP_ADD_PLAYLIST").size() == 2);
        assertEquals("http://api.iheart.com/stream/episode/9002.mp3", speaker.received("CP_PLAY_URL").get(1).get("url").getAsString());
        assertEquals("Tuesday Laughs", added(speaker, 1).get("title").getAsString());
        assertEquals("http://api.iheart.com/stream/episode/9002.mp3", added(speaker, 1).get("url").getAsString());

        OnlineUser.tap(screen, "Stand-up Hour");
        OnlineUser.waitFor(() -> speaker.received("CP_ADD_PLAYLIST").size() == 3);
        assertEquals("http://api.iheart.com/stream/episode/9003.mp3", speaker.received("CP_PLAY_URL").get(2).get("url").getAsString());
    }

    /** A profile that does not allow explicit content is told so, and nothing plays. */
    @Test
    public void refusesShowWhenProfileForbidsExplicitContent() {
        Speaker speaker = speakers.get(0);
        account.setLoginId("family@example.com");
        openRefreshing("Talk", "Comedy");
        OnlineUser.tap(screen, "Comedy");
        OnlineUser.tap(screen, "Morning Laughs");
        OnlineUser.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(LibraryUser.find(dialog.getWindow().getDecorView(), ihr.getString(com.lge.media.musicflow.R.string.iheartradio_explicit_contents)));
        OnlineUser.idle(500);
        assertTrue(speaker.received("CP_PLAY_URL").isEmpty());
    }
}
