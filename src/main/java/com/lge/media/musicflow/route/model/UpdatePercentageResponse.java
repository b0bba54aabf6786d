package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol Update Percentage Response
 * <p />
 *
 {"header":{"uuid": "S8ZF2716090090",
 *           "msg": "UPDATE_PROGRESS"},
 *           "data":{"prog": 10}}
 */
public class UpdatePercentageResponse extends MultiroomResponse<UpdatePercentageResponse.Data> {

    public class Data {
        public int prog;
    }

    /**
     * Returns the progress value prog as reported, such as 10 in the sample. No clamping is done
     * here.
     */
    public int getUpdatePercentage() {
        return data.prog;
    }
}
