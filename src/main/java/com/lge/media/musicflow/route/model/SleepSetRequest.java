package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol SlpSet Request
 * <p />
 * Sample Request Message:
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key":  "0",
 *            "msg":  "SLEEP_SET" },
 * "data": {"time": 1800}}
 *
 * @see SleepInfoResponse
 */
public class SleepSetRequest extends MultiroomRequest<SleepSetRequest.Data> {

    /**
     * The time is in seconds, so the sample value 1800 means 30 minutes.
     */
    public SleepSetRequest(int timeInSeconds) {
        super(RouteMessageType.SLEEP_SET.toString());
        data = new Data();
        data.time = timeInSeconds;
    }

    class Data {
        int time;
    }

}
