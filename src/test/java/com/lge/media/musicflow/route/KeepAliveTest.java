package com.lge.media.musicflow.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speaker.Speaker;
import speaker.Speakers;

/**
 * The keep-alive limit: a speaker that stops answering is pinged (SPK_ALIVE) after
 * 5 s of silence, dropped when the 5th ping (limit 4, good Wi-Fi) goes unanswered too, and comes back when
 * it answers again; a speaker that answers its pings stays.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private Speakers speakers;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void silentSpeakerIsDroppedAfterTheKeepAliveLimitAndComesBack() throws Exception {
        speakers = Speakers.start(2);
        SpeakerUser.start(speakers);
        Speaker answering = speakers.get(0);
        Speaker silent = speakers.get(1);

        silent.setAnswering(false);
        SpeakerUser.waitFor(() -> !MediaRouteService.getDevices().containsKey(silent.id), 40000);
        assertEquals(5, silent.received("SPK_ALIVE").size());
        assertTrue(answering.received("SPK_ALIVE").size() >= 5);
        assertTrue(MediaRouteService.getDevices().containsKey(answering.id));

        silent.setAnswering(true);
        SpeakerUser.waitFor(() -> MediaRouteService.getDevices().containsKey(silent.id));
        assertEquals(2, silent.received("PRODUCT_INFO").size());
    }
}
