/*
 * Checks the URL and headers that juke metadata and search calls hand to a fragment's passURL,
 * using a Screen subclass that records them instead of sending. The links come from a canned JSON
 * answer that OnlineListDataReader parses under the "links" key. The access token is set on the
 * JukeAccountManager singleton before any call, so the Authorization header can be checked per
 * request.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every juke request but the first follows a link of an earlier answer: the href of the named rel,
 * its page, and the bearer token only towards https.
 */
@RunWith(RobolectricTestRunner.class)
public class JukeLinkFollowingTest {
    /** A screen that keeps what it is asked to fetch instead of sending it. */
    public static class Screen extends EmbeddedBaseFragment {
        /**
         * Grows in call order, so index 0 is the first request and index 1 the second, while
         * headers keeps only the map of the latest call.
         */
        final List<String> urls = new ArrayList<>();
        Map<String, String> headers;

        @Override
        public void passURL(String url, Map<String, String> requestHeaders) {
            urls.add(url);
            headers = requestHeaders;
        }

        @Override
        protected String getTitle() {
            return "";
        }
    }

    /**
     * Two hrefs use https and one uses http; the albums href already carries pageIndex=0, so the
     * test can see the page replaced rather than appended.
     */
    private static final String ANSWER = "{\"links\":["
            + "{\"rel\":\"catalog:artist\",\"href\":\"https://msh-360.api.247e.com/catalog/artists/ar1\"},"
            + "{\"rel\":\"catalog:artist-albums\",\"href\":\"https://msh-360.api.247e.com/catalog/artists/ar1/albums?pageIndex=0\"},"
            + "{\"rel\":\"catalog:radio\",\"href\":\"http://msh-360.api.247e.com/catalog/radios/r1\"}]}";

    @Test
    public void followsTheHrefOfTheRelWithItsPageAndTheTokenOnlyOverHttps() throws Exception {
        List<JukeLink> links = new OnlineListDataReader<>(JukeLink.class, "links").readList(ANSWER);
        // The token sits on a singleton shared by every test, so it is set before the first call
        // reads it.
        JukeAccountManager.getInstance().setAccessToken("sts-1");
        Screen screen = new Screen();

        // Page 2 replaces the pageIndex=0 of the href, giving the albums URL with pageIndex=2.
        JukeMetadataAPIs.retrieveLinkPagedResult(screen, links, "catalog:artist-albums", 2);
        assertEquals("https://msh-360.api.247e.com/catalog/artists/ar1/albums?pageIndex=2", screen.urls.get(0));
        assertEquals("Bearer sts-1", screen.headers.get("Authorization"));
        assertEquals("application/json", screen.headers.get("Accept"));

        JukeMetadataAPIs.retrieveLinkResult(screen, links, "catalog:radio");
        assertEquals("http://msh-360.api.247e.com/catalog/radios/r1", screen.urls.get(1));
        // headers now holds the map of the http call, so this checks that request and not the
        // earlier https one.
        assertFalse(screen.headers.containsKey("Authorization"));

        try {
            JukeMetadataAPIs.retrieveLinkResult(screen, links, "catalog:genre");
            fail("a rel the answer does not have");
        } catch (Exception expected) {
            // A rel the list lacks must throw before passURL runs, so the count stays at the two
            // earlier requests.
            assertEquals(2, screen.urls.size());
        }
    }

    @Test
    public void fillsTheSearchTemplateWithTheEncodedQueryAndThePage() throws Exception {
        // The search template is static state on JukeBaseAPIs and must be set before searchTracks
        // fills it.
        JukeBaseAPIs.setCatalogTrackSearchURL("https://msh-360.api.247e.com/catalog/search/tracks?criterion={criterion}&pageIndex=0");
        Screen screen = new Screen();
        JukeSearchAPIs.searchTracks(screen, "rock & roll", 1);
        // Form encoding turns each space into + and & into %26, so the query cannot split the
        // query string; page 1 replaces pageIndex=0.
        assertEquals("https://msh-360.api.247e.com/catalog/search/tracks?criterion=rock+%26+roll&pageIndex=1", screen.urls.get(0));
    }
}
