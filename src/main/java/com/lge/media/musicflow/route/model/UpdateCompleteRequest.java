package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol UpdateComplete Request
 * {"header":{"uuid": "S8ZF2716090090",
 * "msg":  "UPDATE_COMPLETE"} }
 *
 */
public class UpdateCompleteRequest extends MultiroomRequest<UpdateCompleteRequest.Data> {

    public UpdateCompleteRequest() {
        super(RouteMessageType.UPDATE_COMPLETE.toString());
        // Unlike SleepInfoRequest, this creates an empty data object even though Data holds no
        // fields.
        data = new Data();
    }

    class Data {
    }


}
