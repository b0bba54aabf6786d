/*
 * Builds a REARBOX_LEVEL_SET request whose payload carries the given integer as rearboxlevel,
 * passed through without any range check.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class RearSpeakerLevelSetRequest extends MultiroomRequest<RearSpeakerLevelSetRequest.Data> {

    public RearSpeakerLevelSetRequest(int value) {
        super(RouteMessageType.REARBOX_LEVEL_SET.toString());

        data = new Data();
        data.rearboxlevel = value;
    }

    @SuppressWarnings("unused")
    class Data {

        int rearboxlevel;

    }

}
