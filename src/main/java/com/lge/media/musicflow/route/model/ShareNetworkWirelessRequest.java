package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol Share ShareNetworkWireless Request
 * {"header":{"uuid": "S8ZF2716090090",
 * "key":  "0",
 * "msg":  "SHARE_NW_WIRELESS"},
 * "data": {"set": true}}
 */
public class ShareNetworkWirelessRequest extends MultiroomRequest<ShareNetworkWirelessRequest.Data> {

    /**
     * Carries a single flag. set is sent as given, and true and false are both valid requests.
     */
    public ShareNetworkWirelessRequest(boolean set) {
        super(RouteMessageType.SHARE_NW_WIRELESS.toString());
        data = new Data();
        data.set = set;
    }

    class Data {
        boolean set;
    }


}
