/*
 * Exposes the rearboxon flag of the response payload through getRearSpeakerState.
 */
package com.lge.media.musicflow.route.model;

public class RearSpeakerSetResponse extends MultiroomResponse<RearSpeakerSetResponse.Data> {

    public boolean getRearSpeakerState() {
        return data.rearboxon;
    }

    @SuppressWarnings("unused")
    class Data {

        boolean rearboxon;

    }

}
