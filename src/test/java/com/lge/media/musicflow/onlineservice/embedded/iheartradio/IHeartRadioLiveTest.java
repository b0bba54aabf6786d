package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.onlineservice.OnlineUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import speaker.Speaker;
import standin.online.IHeartService;

/** The iHeartRadio home and its live radio: by city, near you, by genre and talk radio, played on the speaker. */
public class IHeartRadioLiveTest extends IHeartRadioUser {

    @Test
    public void playsLiveStationOfCityOnSpeaker() {
        List<String> home = OnlineUser.texts(screen);
        assertEquals(List.of("Favorites", "Live radio", "Create station", "Talk"),
                home.subList(home.indexOf("Favorites"), home.indexOf("Favorites") + 4));
        Speaker speaker = speakers.get(0);
        openRefreshing("Live radio", "Cities");
        OnlineUser.tap(screen, "Cities");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Austin"));
        // cities are grouped under their states, the states in name order
        List<String> texts = OnlineUser.texts(screen);
        assertTrue(texts.indexOf("New York") < texts.indexOf("Ohio") && texts.indexOf("Ohio") < texts.indexOf("Columbus")
                && texts.indexOf("Columbus") < texts.indexOf("Texas") && texts.indexOf("Texas") < texts.indexOf("Austin"));
        OnlineUser.tap(screen, "Austin");
        OnlineUser.tap(screen, "KRCK Austin Rock");
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("CP_ADD_PLAYLIST").isEmpty());

        JsonObject play = speaker.received("CP_PLAY_URL").get(0);
        assertEquals("http://api.iheart.com/stream/live/5001.mp3", play.get("url").getAsString());
        assertEquals(IHRPlayer.FORMAT_LIVE_RADIO, play.get("format").getAsInt());
        assertEquals(4, play.get("cptype").getAsInt());
        IHeartService.Profile profile = online.iheart.profile(USER);
        JsonObject extra = play.getAsJsonObject("extraData");
        assertEquals(profile.id, extra.get("profileId").getAsInt());
        assertEquals(profile.sessionId, extra.get("sessionId").getAsString());
        assertEquals("5001", extra.get("stationId").getAsString());
        // the station goes to the queue once
        OnlineUser.idle(300);
        assertEquals(1, speaker.received("CP_ADD_PLAYLIST").size());
        assertEquals("KRCK Austin Rock", added(speaker, 0).get("title").getAsString());

        // the stations near this phone are those of the city the service places it in
        ihr.onBackPressed();
        ihr.onBackPressed();
        OnlineUser.tap(screen, "Stations near you");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Dallas Rock 102"));
        assertTrue(OnlineUser.texts(screen).contains("Dallas News Radio"));
        assertFalse(OnlineUser.texts(screen).contains("Hill Country 98"));
    }

    /**
     * Genres come sorted, without the talk genres; a station without streams says so and the rows
     * after it keep their own streams; a PLS station plays the first entry of its playlist file. Talk
     * radio lists the stations of a topic.
     */
    @Test
    public void playsFirstEntryOfPlsStationOfGenre() {
        Speaker speaker = speakers.get(0);
        openRefreshing("Live radio", "Cities");
        OnlineUser.tap(screen, "Music & entertainment");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Rock"));
        List<String> texts = OnlineUser.texts(screen);
        assertEquals(List.of("Country", "Jazz", "Rock"), texts.subList(texts.indexOf("Country"), texts.indexOf("Country") + 3));
        assertFalse(texts.contains("Sports") || texts.contains("News & Talk") || texts.contains("Public Radio"));

        OnlineUser.tap(screen, "Country");
        OnlineUser.tap(screen, "Buckeye Country");
        OnlineUser.waitFor(() -> "Not supported yet".equals(ShadowToast.getTextOfLatestToast()));
        OnlineUser.tap(screen, "Hill Country 98");
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("CP_ADD_PLAYLIST").isEmpty());
        assertEquals("http://api.iheart.com/stream/live/5002-1.mp3", speaker.received("CP_PLAY_URL").get(0).get("url").getAsString());
        assertEquals("http://api.iheart.com/stream/live/5002-1.mp3", added(speaker, 0).get("url").getAsString());

        // talk radio's rows ask for the stations of their topic
        ihr.onBackPressed();
        ihr.onBackPressed();
        OnlineUser.tap(screen, "Talk radio");
        OnlineUser.tap(screen, "Sports");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("NY Sports Talk"));
        assertFalse(OnlineUser.texts(screen).contains("Dallas News Radio"));
    }
}
