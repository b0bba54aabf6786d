/*
 * Exposes the rearboxlevel value of the response payload through getRearSpeakerLevel.
 */
package com.lge.media.musicflow.route.model;

public class RearSpeakerLevelSetResponse extends MultiroomResponse<RearSpeakerLevelSetResponse.Data> {

    public int getRearSpeakerLevel() {
        return data.rearboxlevel;
    }

    @SuppressWarnings("unused")
    class Data {

        int rearboxlevel;

    }

}
