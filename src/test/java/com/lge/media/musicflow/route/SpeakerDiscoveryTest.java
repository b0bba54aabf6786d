/*
 * Starts two speakers and the app, then checks that each speaker appears as a route with its name,
 * address and port 9741 after receiving exactly one PRODUCT_INFO request. It also checks that the
 * media router lists both names and that the speaker list screen shows both, polling because the
 * list fills after it opens.
 */
package com.lge.media.musicflow.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.media.MediaRouter;

import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.SubActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import speaker.Speaker;
import speaker.Speakers;

/** The speakers are discovered, connected, published as routes and shown in "Connected speakers". */
@RunWith(RobolectricTestRunner.class)
public class SpeakerDiscoveryTest {
    private Speakers speakers;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void speakersAreFoundConnectedAndListed() throws Exception {
        speakers = Speakers.start(2);
        // The route checks read MediaRouteService right away with no wait, so they rely on start
        // returning only after both routes are published.
        MainActivity main = SpeakerUser.start(speakers);

        for (Speaker speaker : speakers.all()) {
            // Routes are keyed by speaker id; a missing route gives null and fails the first
            // assertion with a NullPointerException.
            MusicFlowRoute route = MediaRouteService.getDevices().get(speaker.id);
            assertEquals(speaker.getName(), route.getDisplayName());
            assertEquals(speaker.address, route.getAddress());
            assertEquals(9741, route.getPort());
            assertTrue(route.isMusicFlow());
            // connected: the speaker answered the product info the app asked over TCP
            assertEquals(1, speaker.received("PRODUCT_INFO").size());
        }
        List<String> routeNames = new ArrayList<>();
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(RuntimeEnvironment.getApplication()).getRoutes()) {
            routeNames.add(route.getName());
        }
        // containsAll allows other routes, such as the device's default route, to be present as
        // well.
        assertTrue(routeNames.containsAll(List.of("Speaker 1", "Speaker 2")));

        SubActivity list = SpeakerUser.openSpeakerList(main);
        SpeakerUser.waitFor(() -> SpeakerUser.texts(list.findViewById(android.R.id.list)).containsAll(List.of("Speaker 1", "Speaker 2")));
    }
}
