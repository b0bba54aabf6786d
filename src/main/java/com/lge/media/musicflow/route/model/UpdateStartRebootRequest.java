package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 *  Multiroomd Protocol UpdateStart Reboot Request
 * {"header":{"uuid": "S8ZF2716090090",
 *            "msg": "UPDATE_START_REBOOT"} }
 *
 */
public class UpdateStartRebootRequest extends MultiroomRequest<UpdateStartRebootRequest.Data> {

    public UpdateStartRebootRequest() {
        super(RouteMessageType.UPDATE_START_REBOOT.toString());
        // An empty data object is created, although the sample message has only a header.
        data = new Data();

    }

    class Data {
    }


}
