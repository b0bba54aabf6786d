/*
 * Reaches the service's search screen from its menu and plays what it finds: an artist made into a
 * new custom station, a live station, and a show's next episode, each on the first speaker. The
 * search helper first opens live radio so a session refresh supplies the profile id, steps back,
 * starts the search activity, submits the query and returns its window once the "Artists" header
 * shows. Plays are matched by message index, the first at 0 and the next at 1.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.onlineservice.embedded.search.OnlineSearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import speaker.Speaker;

/** iHeartRadio's "create station": the guide, then a station made from an artist found by search, played on the speaker. */
public class IHeartRadioSearchTest extends IHeartRadioUser {

    /** The search screen of the service, searched for the text (after a session refresh). */
    private View search(String text) {
        // the profile id comes with the session refresh that live radio starts
        openRefreshing("Live radio", "Cities");
        ihr.onBackPressed();
        // startNext yields the activity this click started, which the cast takes to be the search
        // screen.
        shadowOf(ihr).clickMenuItem(R.id.media_search_menu_item);
        OnlineSearchActivity search = (OnlineSearchActivity) LibraryUser.startNext(ihr);
        ((SearchView) MenuItemCompat.getActionView(search.getSearchMenuItem())).setQuery(text, true);
        View results = search.getWindow().getDecorView();
        OnlineUser.waitFor(() -> OnlineUser.texts(results).contains("Artists"));
        return results;
    }

    @Test
    public void createsArtistStationFromSearchAndPlaysIt() {
        Speaker speaker = speakers.get(0);
        OnlineUser.tap(screen, "Create station");
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains(ihr.getString(R.string.iheartradio_guide_create_radio)));
        // Back leaves the guide, so the search helper starts from the home menu.
        ihr.onBackPressed();
        View results = search("lena");
        assertTrue(OnlineUser.texts(results).containsAll(java.util.List.of("Stations", "Songs", "Shows")));
        OnlineUser.tap(results, "Artists");
        OnlineUser.tap(results, "Lena Stone");
        // The toast comes before playback, while the station is being made from the artist.
        OnlineUser.waitFor(() -> "Creating your custom station".equals(ShadowToast.getTextOfLatestToast()));
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("CP_ADD_PLAYLIST").isEmpty());

        JsonObject play = speaker.received("CP_PLAY_URL").get(0);
        assertEquals("http://api.iheart.com/stream/track/404.mp3", play.get("url").getAsString());
        assertEquals(IHRPlayer.FORMAT_CUSTOM_RADIO, play.get("format").getAsInt());
        assertEquals("ARTIST", play.getAsJsonObject("extraData").get("stationType").getAsString());
        assertEquals("Silver Moon", added(speaker, 0).get("title").getAsString());
        // The new station is the fifth entry of the profile's list, index 4.
        assertEquals("Lena Stone Radio", online.iheart.profile(USER).stations.get(4).name);
    }

    /** A station found by search plays and joins the recently played; a show found by search plays its next episode. */
    @Test
    public void playsStationAndShowFoundBySearch() {
        Speaker speaker = speakers.get(0);
        View results = search("news");
        OnlineUser.tap(results, "Dallas News Radio");
        OnlineUser.playOn(speaker.getName(), () -> !speaker.received("CP_ADD_PLAYLIST").isEmpty());
        assertEquals("http://api.iheart.com/stream/live/5004.mp3", speaker.received("CP_PLAY_URL").get(0).get("url").getAsString());
        // Polled because the station joins the profile after playback starts; its id is the number
        // in the stream URL above.
        OnlineUser.waitFor(() -> online.iheart.profile(USER).stations.stream().anyMatch(s -> s.id.equals("5004")));

        // results still holds the search window, so the same screen switches to its Shows
        // category.
        OnlineUser.tap(results, "Shows");
        OnlineUser.tap(results, "World Report");
        OnlineUser.waitFor(() -> speaker.received("CP_ADD_PLAYLIST").size() == 2);
        JsonObject play = speaker.received("CP_PLAY_URL").get(1);
        assertEquals("http://api.iheart.com/stream/episode/9004.mp3", play.get("url").getAsString());
        assertEquals(IHRPlayer.FORMAT_TALK_SHOW, play.get("format").getAsInt());
        assertEquals("Report One", added(speaker, 1).get("title").getAsString());
    }
}
