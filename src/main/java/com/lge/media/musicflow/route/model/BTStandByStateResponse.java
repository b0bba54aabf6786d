/*
 * Reply to a Bluetooth standby change; getBTStandByState returns the on flag from its data.
 */
package com.lge.media.musicflow.route.model;

public class BTStandByStateResponse extends MultiroomResponse<BTStandByStateResponse.Data> {

    class Data {
        boolean on;
    }

    public boolean getBTStandByState() {
        return data.on;
    }
}
