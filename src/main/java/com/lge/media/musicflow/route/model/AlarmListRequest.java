/*
 * Asks for the alarm list; the constructor sets only the message type and assigns no data.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class AlarmListRequest extends MultiroomRequest<AlarmListRequest.Data> {

    public AlarmListRequest() {
        super(RouteMessageType.ALARM_LIST_REQ.toString());
    }

    class Data {
    }

}
