/*
 * Reply to an alarm change; getID returns the alarm id carried in its data.
 */
package com.lge.media.musicflow.route.model;

public class AlarmSetResponse extends MultiroomResponse<AlarmSetResponse.Data> {

    public class Data {
        public int id;
    }

    public int getID() {
        return data.id;
    }

}
