package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.onlineservice.OnlineUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import speaker.Speaker;
import standin.online.IHeartService;

/** iHeartRadio favorites (the list, playing one on the speaker, removing one) and thumbs. */
public class IHeartRadioFavoritesTest extends IHeartRadioUser {

    /** A tap while the favorites' details still load plays once they are in. */
    @Test
    public void playsAndRemovesFavorites() {
        Speaker speaker = speakers.get(0);
        openRefreshing("Favorites", "Recently played");
        OnlineUser.tap(screen, "Favorites");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).containsAll(List.of("KRCK Austin Rock", "Red River Band Radio", "Morning Laughs")));
        assertFalse(OnlineUser.texts(screen).contains("Silver Moon Radio"));

        OnlineUser.tap(screen, "Red River Band Radio");
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("CP_ADD_PLAYLIST").isEmpty());
        JsonObject play = speaker.received("CP_PLAY_URL").get(0);
        assertEquals("http://api.iheart.com/stream/track/401.mp3", play.get("url").getAsString());
        assertEquals(IHRPlayer.FORMAT_CUSTOM_RADIO, play.get("format").getAsInt());
        assertEquals("ARTIST", play.getAsJsonObject("extraData").get("stationType").getAsString());
        assertEquals("Long Road", added(speaker, 0).get("title").getAsString());
        // the play is logged with the seed of the played favorite, not of the first row
        assertEquals(301, added(speaker, 0).getAsJsonObject("extraData").get("seedArtistId").getAsInt());

        OnlineUser.overflow(screen, "Morning Laughs", "Remove from favorites");
        OnlineUser.waitFor(() -> !OnlineUser.texts(screen).contains("Morning Laughs"));
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        for (IHeartService.Station station : online.iheart.profile(USER).stations) {
            assertEquals(station.name, !station.name.equals("Morning Laughs") && !station.name.equals("Silver Moon Radio"), station.favorite);
        }
    }

    /**
     * Thumbs go to the station of the playing item (the speaker reports its format, station and
     * content id): up and down for custom radio tracks and talk episodes; none without a sign-in.
     */
    @Test
    public void sendsThumbsForPlayingItem() {
        openRefreshing("Favorites", "Recently played");
        IHeartService.Profile profile = online.iheart.profile(USER);
        IHRPlayer.thumbDownProcess(ihr, playing(IHRPlayer.FORMAT_CUSTOM_RADIO, "cr1", 402), null);
        OnlineUser.waitFor(() -> station(profile, "cr1").thumbsDown.contains("402"));
        assertEquals("OK, We'll adjust your music mix.", ShadowToast.getTextOfLatestToast());
        IHRPlayer.thumbUpProcess(ihr, playing(IHRPlayer.FORMAT_CUSTOM_RADIO, "cr1", 402), null);
        OnlineUser.waitFor(() -> station(profile, "cr1").thumbsUp.contains("402"));
        assertTrue(station(profile, "cr1").thumbsDown.isEmpty());

        IHRPlayer.thumbDownProcess(ihr, playing(IHRPlayer.FORMAT_TALK_SHOW, "ct2", 9001), null);
        OnlineUser.waitFor(() -> station(profile, "ct2").thumbsDown.contains("9001"));
        assertTrue(station(profile, "ct2").thumbsUp.isEmpty());

        account.setIsLogined(false);
        IHRPlayer.thumbUpProcess(ihr, playing(IHRPlayer.FORMAT_TALK_SHOW, "ct2", 9001), null);
        assertEquals(ihr.getString(com.lge.media.musicflow.R.string.need_to_sign_in), ShadowToast.getTextOfLatestToast());
        OnlineUser.idle(300);
        assertTrue(station(profile, "ct2").thumbsUp.isEmpty());
    }

    /** The playing item as the speaker's CP info makes it (ContentsProviderInfoResponse.getTrack). */
    private static AlbumArtItem playing(int format, String stationId, long contentId) {
        return new AlbumArtItem("Title", "Album", null, "Artist", 0L, null, null, format, 1, stationId, contentId, 5, 5);
    }

    private static IHeartService.Station station(IHeartService.Profile profile, String id) {
        for (IHeartService.Station station : profile.stations) {
            if (station.id.equals(id)) {
                return station;
            }
        }
        throw new AssertionError(id);
    }
}
