package com.lge.media.musicflow.route.model;

/**
 * This response message means that the playlist has changed.
 */
public class PlaylistChangeResponse extends MultiroomResponse<PlaylistChangeResponse.Data> {

    /**
     * No fields, so only the arrival of this message carries meaning.
     */
    class Data {

    }

}
