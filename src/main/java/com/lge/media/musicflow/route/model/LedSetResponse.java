/*
 * Reads the ledset flag from the data object of a speaker reply.
 */
package com.lge.media.musicflow.route.model;

public class LedSetResponse extends MultiroomResponse<LedSetResponse.Data> {
    class Data {
        boolean ledset;
    }

    public boolean getLEDStatus() {
        return data.ledset;
    }
}
