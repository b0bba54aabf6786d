package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol Share ShareHomeSsid Request
 * {"header":{"uuid": "S8ZF2716090090",
 * "key":  "0",
 * "msg":  "SHARE_HOME_SSID"},
 * "data": {"ssid": "aaa",
 * "ch" : 0}}
 */
public class ShareHomeSsidRequest extends MultiroomRequest<ShareHomeSsidRequest.Data> {

    /**
     * ssid and channel are stored unchanged. No range is enforced on channel, so any int is sent.
     */
    public ShareHomeSsidRequest(String ssid, int channel) {
        super(RouteMessageType.SHARE_HOME_SSID.toString());
        data = new Data();
        data.ssid = ssid;
        data.channel = channel;
    }

    class Data {
        String ssid;
        int channel;
    }


}
