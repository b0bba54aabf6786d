/*
 * Reads the mute flag from the data object of a speaker reply.
 */
package com.lge.media.musicflow.route.model;

public class MuteChangeResponse extends MultiroomResponse<MuteChangeResponse.Data> {
    class Data {
        boolean mute;
    }

    public boolean getMute() {
        return data.mute;
    }
}
