package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol SlpList Request.
 * <p />
 * Sample Request Message:
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key":  "0",
 *            "msg":  "SLEEP_INFO"} }
 * <p />
 * Sleep Time List Response.
 * @see SleepInfoResponse
 */
public class SleepInfoRequest extends MultiroomRequest<SleepInfoRequest.Data> {

    /**
     * No data object is created because the request is header only. The reply is parsed as
     * SleepInfoResponse.
     */
    public SleepInfoRequest() {
        super(RouteMessageType.SLEEP_INFO_REQ.toString());
    }

    class Data {
    }
}
