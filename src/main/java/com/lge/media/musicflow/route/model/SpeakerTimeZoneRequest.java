package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol TimezoneSet Request
 * <p />
 * Sample Request Message:
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key":  "0",
 *            "msg": "TIMEZONE_SET" },
 * "data": {"timezone": "GMT+09:00"} }
 */
public class SpeakerTimeZoneRequest extends MultiroomRequest<SpeakerTimeZoneRequest.Data> {
    /**
     * The zone string is sent as given, in the form of the sample GMT+09:00. No format check is
     * made here.
     */
    public SpeakerTimeZoneRequest(String timezone) {
        super(RouteMessageType.TIMEZONE_SET.toString());
        data = new Data();
        data.timezone = timezone;
    }

    class Data {
        String timezone;
    }
}
