package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Request:  {@link SleepInfoRequest}
 * <p />
 * Sample Response Message:
 * <p />
 * {"header":{"uuid": "S8ZF2716090090",
 * "key":  "0",
 * "msg": "SLEEP_INFO"},
 * "data": {"time": 0 }}
 *
 */
public class SleepInfoResponse extends MultiroomResponse<SleepInfoResponse.Data> {

    public class Data {
        public int time;
    }

    /**
     * Throws NullPointerException if no data was parsed. As an int, it never returns null.
     */
    public int getTime() {
        return data.time;
    }
}
