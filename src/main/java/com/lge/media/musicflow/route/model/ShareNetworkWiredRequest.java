package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol Share ShareNetworkWired Request
 * {"header":{"uuid": "S8ZF2716090090",
 * "key":  "0",
 * "msg":  "SHARE_NW_WIRED"},
 * "data": {"add": "1",
 * "type" : 0}}
 */
public class ShareNetworkWiredRequest extends MultiroomRequest<ShareNetworkWiredRequest.Data> {

    public ShareNetworkWiredRequest(boolean add) {
        super(RouteMessageType.SHARE_NW_WIRED.toString());
        data = new Data();
        data.add = add;
        // type is fixed at 0 for every request, so only add varies with the caller.
        data.type = 0;
    }

    class Data {
        boolean add;
        int type;
    }


}
