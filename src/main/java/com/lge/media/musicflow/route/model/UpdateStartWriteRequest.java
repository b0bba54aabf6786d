package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 *  Multiroomd Protocol UpdateStart Write Request
 * {"header":{"uuid": "S8ZF2716090090",
 *            "msg": "UPDATE_START_WRITE"} }
 *
 */
public class UpdateStartWriteRequest extends MultiroomRequest<UpdateStartWriteRequest.Data> {

    public UpdateStartWriteRequest() {
        super(RouteMessageType.UPDATE_START_WRITE.toString());
        // Creates an empty data object, like UpdateStartRebootRequest, although the sample has
        // only a header.
        data = new Data();

    }

    class Data {
    }


}
