/*
 * Reply to the alarm state query; isAlarmOn returns the on flag from its data.
 */
package com.lge.media.musicflow.route.model;

public class AlarmStateResponse extends MultiroomResponse<AlarmStateResponse.Data> {

    public class Data {
        public boolean on;
    }

    public boolean isAlarmOn() {
        return data.on;
    }
}
