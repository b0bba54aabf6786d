/*
 * Reads the nightmode flag from the data object of a speaker reply.
 */
package com.lge.media.musicflow.route.model;

public class NightModeSetResponse extends MultiroomResponse<NightModeSetResponse.Data> {
    class Data {
        boolean nightmode;
    }

    public boolean getNightMode() {
        return data.nightmode;
    }
}
