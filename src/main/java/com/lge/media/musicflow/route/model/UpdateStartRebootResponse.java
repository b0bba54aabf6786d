package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol UPDATE_START_REBOOT Response
 * <p />
 *
 *{"header":{"msg":    "UPDATE_START_REBOOT"},
 * "data":  {"result": "bool" } }
 */
public class UpdateStartRebootResponse extends MultiroomResponse<UpdateStartRebootResponse.Data> {

    public class Data {
        public boolean result;
    }

    /**
     * Returns result from the reboot reply unchanged. As a primitive, it is never null.
     */
    public boolean getRebootResult() {
        return data.result;
    }


}
