/*
 * Gson leaves out the null data field, so the message is just
 * {"msg":"MUSIC_INDEX_UPDATE_INFO_REQ"}.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Request of MUSIC_INDEX_UPDATE_INFO_REQ. Header-only request.
 */
public class MusicIndexUpdateInfoRequest extends MultiroomRequest<MusicIndexUpdateInfoRequest.Data> {

    public MusicIndexUpdateInfoRequest() {
        super(RouteMessageType.MUSIC_INDEX_UPDATE_INFO_REQ.toString());
    }

    /**
     * This empty type only fills the generic parameter.
     */
    class Data {
    }
}
