/*
 * Asks for the alarm state; the constructor sets only the message type and assigns no data.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class AlarmStateRequest extends MultiroomRequest<AlarmStateRequest.Data> {

    public AlarmStateRequest() {
        super(RouteMessageType.ALARM_STATE_REQ.toString());
    }

    class Data {
    }

}
