/*
 * Reads event, string and idx_number from an event payload. title and trackId are held in Data but
 * have no getter here.
 */
package com.lge.media.musicflow.route.model;

public class RhapsodyEventResponse extends MultiroomResponse<RhapsodyEventResponse.Data> {

    public String getEvent() {
        return data.event;
    }

    public String getString() {
        return data.string;
    }

    public int getIdxNumber() {
        return data.idx_number;
    }

    @SuppressWarnings("unused")
    class Data {

        String event;
        String title;
        int idx_number;
        String trackId;
        String string;

    }

}
