/*
 * Reply to a Bluetooth limit change; getBTLimitState returns the limit_bt_conn flag from its data.
 */
package com.lge.media.musicflow.route.model;

public class BTLimitSetStateResponse extends MultiroomResponse<BTLimitSetStateResponse.Data> {

    class Data {
        boolean limit_bt_conn;
    }

    public boolean getBTLimitState() {
        return data.limit_bt_conn;
    }
}
