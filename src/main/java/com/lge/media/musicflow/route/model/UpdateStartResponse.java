package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol UpdateStart Response
 * {"header":{"uuid": "S8ZF2716090090",
 *            "msg": "UPDATE_START"},
 * "data": {"upt": true }}
 */
public class UpdateStartResponse extends MultiroomResponse<UpdateStartResponse.Data> {

    public class Data {
        public boolean upt;
    }

    /**
     * Returns the upt flag echoed in the reply, as the sample shows.
     */
    public boolean getResult() {
        return data.upt;
    }
}
