/*
 * Builds an ON_SURROUND_SET request whose payload carries the on flag, unchanged, in its rearboxon
 * field.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class RearSpeakerSetRequest extends MultiroomRequest<RearSpeakerSetRequest.Data> {

    public RearSpeakerSetRequest(boolean on) {
        super(RouteMessageType.ON_SURROUND_SET.toString());

        data = new Data();
        data.rearboxon = on;
    }

    @SuppressWarnings("unused")
    class Data {

        boolean rearboxon;

    }

}
