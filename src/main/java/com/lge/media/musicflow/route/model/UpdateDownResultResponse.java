package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol UPDATE_DOWN_RESULT Response
 * <p />
 *
 *{"header":{"msg":    "UPDATE_DOWN_RESULT"},
 * "data":  {"result": "bool" } }
 */
public class UpdateDownResultResponse extends MultiroomResponse<UpdateDownResultResponse.Data> {

    public class Data {
        public boolean result;
    }

    /**
     * Returns result as parsed. As a primitive, it is never null.
     */
    public boolean getResult() {
        return data.result;
    }
}
