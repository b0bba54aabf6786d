/*
 * Plays two kinds of recently played station on the first speaker, then edits a live one, all in
 * one visit to the recently played menu. Each play is recognized by how many CP_ADD_PLAYLIST
 * messages the speaker has received, so the first play is read at index 0 and the second at index
 * 1, and the steps must run in this order. Edits are checked on screen through toasts and in the
 * server's profile for the user.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lge.media.musicflow.onlineservice.OnlineUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import speaker.Speaker;
import standin.online.IHeartService;

/** iHeartRadio's recently played stations: playing a talk and a custom station, unfavoriting and removing a live one. */
public class IHeartRadioRecentTest extends IHeartRadioUser {

    @Test
    public void playsAndEditsRecentlyPlayedStations() {
        Speaker speaker = speakers.get(0);
        openRefreshing("Favorites", "Recently played");
        // Kept so the wait below can see the second refresh as a changed session id; if the id
        // came back unchanged, that wait would never succeed.
        String session = account.getSessionId();
        OnlineUser.tap(screen, "Recently played");
        // this menu refreshes the session again and takes taps once it is back
        OnlineUser.waitFor(() -> !session.equals(account.getSessionId()));
        OnlineUser.tap(screen, "Talk");
        OnlineUser.tap(screen, "Morning Laughs");
        // playOn picks the speaker by name and waits for the first playlist add, so index 0 of
        // both message lists belongs to this episode.
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("CP_ADD_PLAYLIST").isEmpty());
        assertEquals("http://api.iheart.com/stream/episode/9001.mp3", speaker.received("CP_PLAY_URL").get(0).get("url").getAsString());
        assertEquals(IHRPlayer.FORMAT_TALK_SHOW, speaker.received("CP_PLAY_URL").get(0).get("format").getAsInt());
        // the queued episode names its show
        assertEquals("Monday Laughs", added(speaker, 0).get("title").getAsString());
        assertEquals("Morning Laughs", added(speaker, 0).get("artist").getAsString());

        ihr.onBackPressed();
        OnlineUser.tap(screen, "Custom stations");
        OnlineUser.tap(screen, "Silver Moon Radio");
        // No speaker choice this time; the wait only counts a second playlist add, which makes
        // index 1 of both lists the custom station.
        OnlineUser.waitFor(() -> speaker.received("CP_ADD_PLAYLIST").size() == 2);
        assertEquals("http://api.iheart.com/stream/track/404.mp3", speaker.received("CP_PLAY_URL").get(1).get("url").getAsString());
        // logged with the seed of the played station, not of the first row
        assertEquals(404, added(speaker, 1).getAsJsonObject("extraData").get("seedTrackId").getAsInt());

        ihr.onBackPressed();
        OnlineUser.tap(screen, "Live radio");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("KRCK Austin Rock"));
        OnlineUser.overflow(screen, "KRCK Austin Rock", "Remove from favorites");
        OnlineUser.waitFor(() -> "Removed from favorites".equals(ShadowToast.getTextOfLatestToast()));
        IHeartService.Profile profile = online.iheart.profile(USER);
        // Read after the removal toast, so the flag is the server's; the test expects the live
        // station at the head of the profile's list.
        assertFalse(profile.stations.get(0).favorite);
        OnlineUser.overflow(screen, "KRCK Austin Rock", "Remove station");
        OnlineUser.waitFor(() -> !OnlineUser.texts(screen).contains("KRCK Austin Rock"));
        assertEquals("Station removed", ShadowToast.getTextOfLatestToast());
        // Every station still in the profile is checked, so no station of type "LR" may be left
        // after the removal.
        for (IHeartService.Station station : profile.stations) {
            assertFalse(station.type.equals("LR"));
        }
    }
}
