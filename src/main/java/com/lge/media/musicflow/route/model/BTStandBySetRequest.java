/*
 * Builds the BT_STANDBY_SET request, which carries the given on or off flag as its on value.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class BTStandBySetRequest extends MultiroomRequest<BTStandBySetRequest.Data> {

    public BTStandBySetRequest(boolean on) {
        super(RouteMessageType.BT_STANDBY_SET.toString());

        data     = new Data();
        data.on  = on;
    }

    class Data {
        boolean on;
    }

}
