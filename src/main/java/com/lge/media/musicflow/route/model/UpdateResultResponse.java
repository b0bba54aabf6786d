package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol UPDATE_RESULT Response
 * <p />
 *
 *{"header":{"msg":    "UPDATE_RESULT"},
 * "data":  {"result": "bool" } }
 */
public class UpdateResultResponse extends MultiroomResponse<UpdateResultResponse.Data> {

    public class Data {
        public boolean result;
    }

    /**
     * Returns result unchanged. As a primitive boolean, it is never null.
     */
    public boolean getUpdateResult() {
        return data.result;
    }
}
