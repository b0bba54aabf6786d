/*
 * Sends GET requests for chart, genre, radio, new-release and portal listings, and for URLs found
 * inside link lists, all through JukeBaseAPIs.sendGetURL so that the response arrives at the given
 * fragment. Each method first settles on one URL, taken either from a stored catalog or user field
 * or from the href of the first link whose rel matches. When no URL is found, the method throws an
 * Exception instead of sending. retrieveLinkPagedResult also rewrites the page index in the URL it
 * finds.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.api;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeChart;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeCollection;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;

import java.util.ArrayList;
import java.util.List;

public class JukeMetadataAPIs extends JukeBaseAPIs {

    /**
     * Text replaced in a paged href: "pageIndex=0&size=20" with page 2 becomes
     * "pageIndex=2&size=20". An href that lacks "pageIndex=0" is sent unchanged, whatever
     * pageIndex is.
     */
    private static final String PAGE_INDEX = "pageIndex=0";
    private static final String PAGE_INDEX_STR = "pageIndex=";

    public static void getAlbumChartsURLs (EmbeddedBaseFragment fragment) throws Exception {
        // Checking for null and empty before sending keeps a null URL out of sendGetURL, where
        // startsWith would throw; the caller gets a checked Exception instead.
        if (null == catalogAlbumChartsURL || "".equals(catalogAlbumChartsURL)) {
            throw new Exception("request url is null.");
        }
        sendGetURL(fragment, catalogAlbumChartsURL);
    }

    public static void getMixtapesURLs (EmbeddedBaseFragment fragment) throws Exception {
        if (null == userPortalURL || "".equals(userPortalURL)) {
            throw new Exception("request url is null.");
        }
        sendGetURL(fragment, userPortalURL);
    }

    public static void getNewReleasesURLs (EmbeddedBaseFragment fragment) throws Exception {
        if (null == catalogPromotedAlbumsURL || "".equals(catalogPromotedAlbumsURL)) {
            throw new Exception("request url is null.");
        }
        sendGetURL(fragment, catalogPromotedAlbumsURL);
    }

    public static void getTrackChartsURLs (EmbeddedBaseFragment fragment) throws Exception {
        if (null == catalogTrackChartsURL || "".equals(catalogTrackChartsURL)) {
            throw new Exception("request url is null.");
        }
        sendGetURL(fragment, catalogTrackChartsURL);
    }

    /**
     * Takes the first album-chart link in list order. Charts are scanned one by one, with each
     * chart's links checked in turn, and clearing notFound stops both loops. An empty list, or
     * charts with no such link, leaves getURL empty and causes the throw.
     */
    public static void retrieveAlbumCharts(EmbeddedBaseFragment fragment, List<JukeChart> chartsList) throws Exception {
        String getURL = "";
        boolean notFound = true;
        for (int i = 0; notFound && i < chartsList.size(); i++) {
            ArrayList<JukeLink> linksItem = chartsList.get(i).getLinks();
            for (int j = 0; notFound && j < linksItem.size(); j++) {
                JukeLink link = linksItem.get(j);
                if (REL_CATALOG_ALBUM_CHART.equals(link.getRel())) {
                    getURL = link.getHref();
                    notFound = false;
                }
            }
        }
        if ("".equals(getURL)) {
            throw new Exception("request url is null.");
        }

        sendGetURL(fragment, getURL);
    }

    public static void retrieveGenres(EmbeddedBaseFragment fragment) throws Exception {
        if (null == catalogGenreURL || "".equals(catalogGenreURL)) {
            throw new Exception("request url is null.");
        }

        sendGetURL(fragment, catalogGenreURL);
    }

    public static void retrieveJUKEFMs(EmbeddedBaseFragment fragment) throws Exception {
        if (null == catalogRadiosURL || "".equals(catalogRadiosURL)) {
            throw new Exception("request url is null.");
        }

        sendGetURL(fragment, catalogRadiosURL);
    }

    /**
     * Uses the first link whose rel equals relString and ignores any later matches; relString must
     * not be null, because equals is called on it.
     */
    public static void retrieveLinkResult(EmbeddedBaseFragment fragment, List<JukeLink> linksItem, String relString) throws Exception {
        String getURL = "";
        for (JukeLink link : linksItem) {
            if (relString.equals(link.getRel())) {
                getURL = link.getHref();
                break;
            }
        }
        if ("".equals(getURL)) {
            throw new Exception("request url is null.");
        }

        sendGetURL(fragment, getURL);
    }

    /**
     * Uses the same first-match lookup as retrieveLinkResult, then writes the page index into the
     * href before sending.
     */
    public static void retrieveLinkPagedResult(EmbeddedBaseFragment fragment, List<JukeLink> links, String relString, int pageIndex) throws Exception {
        String listUrl = "";
        for (JukeLink link : links) {
            if (relString.equals(link.getRel())) {
                listUrl = link.getHref();
                break;
            }
        }
        if ("".equals(listUrl)) {
            throw new Exception("request url is null.");
        }

        // String.replace changes every occurrence, not only the first.
        sendGetURL(fragment, listUrl.replace(PAGE_INDEX, PAGE_INDEX_STR +  Integer.toString(pageIndex)));
    }


    /**
     * Uses the same nested first-match scan as retrieveAlbumCharts, over collections instead,
     * looking for the promoted-album-collection relation.
     */
    public static void retrieveNewReleasesAlbums(EmbeddedBaseFragment fragment, List<JukeCollection> collectionsList) throws Exception {
        String getURL = "";
        boolean notFound =true;
        for (int i = 0; notFound && i < collectionsList.size(); i++) {
            ArrayList<JukeLink> linksItem = collectionsList.get(i).getLinks();
            for (int j = 0; notFound && j < linksItem.size(); j++) {
                JukeLink link = linksItem.get(j);
                if (REL_CATALOG_PROMOTED_ALBUM_COLLECTION.equals(link.getRel())) {
                    getURL = link.getHref();
                    notFound = false;
                }
            }
        }
        if ("".equals(getURL)) {
            throw new Exception("request url is null.");
        }
        sendGetURL(fragment, getURL);
    }

    /**
     * Uses the same nested first-match scan, looking for the track-chart relation across the
     * charts.
     */
    public static void retrieveTrackCharts(EmbeddedBaseFragment fragment, List<JukeChart> chartsList) throws Exception {
        String getURL = "";
        boolean notFound = true;
        for (int i = 0; notFound && i < chartsList.size(); i++) {
            ArrayList<JukeLink> linksItem = chartsList.get(i).getLinks();
            for (int j = 0; notFound && j < linksItem.size(); j++) {
                JukeLink link = linksItem.get(j);
                if (REL_CATALOG_TRACK_CHART.equals(link.getRel())) {
                    getURL = link.getHref();
                    notFound = false;
                }
            }
        }
        if ("".equals(getURL)) {
            throw new Exception("request url is null.");
        }
        sendGetURL(fragment, getURL);
    }

}
