package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol UpdateStart Request
 * {"header":{"uuid": "S8ZF2716090090",
 * "msg": "UPDATE_START"},
 * "data": {"upt": true,
 * "mandatory": false}}
 */
public class UpdateStartRequest extends MultiroomRequest<UpdateStartRequest.Data> {

    /**
     * withData is sent as upt and mandatory as mandatory, both unchanged. The reply's upt is read
     * by UpdateStartResponse.
     */
    public UpdateStartRequest(boolean withData, boolean mandatory) {
        super(RouteMessageType.UPDATE_START.toString());
        data = new Data();
        data.upt = withData;
        data.mandatory = mandatory;
    }

    class Data {
        boolean upt;
        boolean mandatory;
    }


}
