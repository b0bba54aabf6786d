/*
 * Reply that carries the speaker's alarms as an array of info entries; getAlarmInfo returns that
 * array itself, not a copy.
 */
package com.lge.media.musicflow.route.model;

public class AlarmListResponse extends MultiroomResponse<AlarmListResponse.Data> {
    public class info {
        public int id;
        public int type;
        public int volume;
        public String title;
        public String path;
        public int hour;
        public int minute;
        public int duration;
        public boolean shuffle;
        public boolean enable;
        public int day;
    }

    public class Data {
        info[] info;
    }

    public info[] getAlarmInfo() {
        return data.info;
    }
}
