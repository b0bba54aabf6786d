/*
 * Sends GET requests for favorite data, either one favorite track or one page of a favorite
 * album's tracks, each with its own Accept media type. The requests go through JukeProcessLibrary,
 * so replies reach the registered listener.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.process;

import android.content.Context;

public class JukeFavoriteProcess extends JukeProcessLibrary {
    private static final String FAVORITE_ALBUM_TRACK_APPEND = "/tracks?pageIndex=0";

    public JukeFavoriteProcess(Context context) {
        super(context);
    }

    public void requestFavoriteAlbumTracks(String url, int pageIndex) {
        // The page query is first appended as pageIndex=0 and then rewritten for later pages. For
        // example, pageIndex 2 turns ".../tracks?pageIndex=0" into ".../tracks?pageIndex=2".
        // replace changes every match in the url.
        url += FAVORITE_ALBUM_TRACK_APPEND;
        if (pageIndex > 0) {
            url = url.replace("pageIndex=0", "pageIndex=" + Integer.toString(pageIndex));
        }

        String acceptType = "application/vnd.247e.favorite-track-collection+json";
        sendHttpGetRequest(url, acceptType);
    }

    public void requestFavoriteTrack(String url) {
        String acceptType = "application/vnd.247e.favorite-track+json";
        sendHttpGetRequest(url, acceptType);
    }
}
