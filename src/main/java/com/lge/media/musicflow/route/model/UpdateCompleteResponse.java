package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol UpdateComplete Response
 * <p />
 * Sample Response Message:
 * {"header":{"uuid": "S8ZF2716090090",
 *           "key":  "0",
 *           "msg":  "UPDATE_COMPLETE"},
 * "data": {"complete": true}}
 *
 */
public class UpdateCompleteResponse extends MultiroomResponse<UpdateCompleteResponse.Data> {

    public class Data {
        public boolean complete;
    }

    /**
     * Returns true when the device reports the update complete. A missing data object throws
     * NullPointerException here.
     */
    public boolean getUpdateResult() {
        return data.complete;
    }
}
