/*
 * Gson leaves out the null data field, so the message is just {"msg":"MUSIC_INDEX_UPDATE"}.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Request of MUSIC_INDEX_UPDATE. Header-only request.
 */
public class MusicIndexUpdateRequest extends MultiroomRequest<MusicIndexUpdateRequest.Data> {

    public MusicIndexUpdateRequest() {
        super(RouteMessageType.MUSIC_INDEX_UPDATE.toString());
    }

    /**
     * This empty type only fills the generic parameter.
     */
    class Data {
    }
}
