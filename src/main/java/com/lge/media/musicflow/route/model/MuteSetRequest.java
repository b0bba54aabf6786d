/*
 * Builds the MUTE_SET request, whose data holds one mute flag.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class MuteSetRequest extends MultiroomRequest<MuteSetRequest.Data> {
    class Data {
        /**
         * Sent under the JSON key mute.
         */
        boolean mute;
    }

    public MuteSetRequest(boolean mute) {
        super(RouteMessageType.MUTE_SET.toString());
        data = new Data();
        data.mute = mute;
    }
}
