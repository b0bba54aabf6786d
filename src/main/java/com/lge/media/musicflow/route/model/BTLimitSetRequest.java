/*
 * Builds the BT_LIMIT_SET request, which carries the given on or off flag as its limit_bt_conn
 * value.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class BTLimitSetRequest extends MultiroomRequest<BTLimitSetRequest.Data> {

    public BTLimitSetRequest(boolean btLimit) {
        super(RouteMessageType.BT_LIMIT_SET.toString());

        data                = new Data();
        data.limit_bt_conn  = btLimit;
    }

    class Data {
        boolean limit_bt_conn;
    }

}
