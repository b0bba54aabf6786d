/*
 * Builds the AV_SYNC_SET request, which carries the given integer as its avsync value.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class AVSyncSetRequest extends MultiroomRequest<AVSyncSetRequest.Data> {

    public AVSyncSetRequest(int avSync) {
        super(RouteMessageType.AV_SYNC_SET.toString());

        data = new Data();
        data.avsync = avSync;
    }

    class Data {
        int avsync;
    }
}
