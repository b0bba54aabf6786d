package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol TvRemoteSet Request
 * <p />
 * Sample Request Message:
 * {"header":{"uuid": "S8ZF2716090090",
 *             "key":  "0",
 *              "msg": "TV_REMOTE_SET" },
 * "data": {"tvremote": true}}
 */
public class TVRemoteSetRequest extends MultiroomRequest<TVRemoteSetRequest.Data> {
    /**
     * The flag goes out under the key tvremote, which SettingInfoResponse also reads by the same
     * name.
     */
    public TVRemoteSetRequest(boolean tvremote) {
        super(RouteMessageType.TV_REMOTE_SET.toString());
        data = new Data();
        data.tvremote = tvremote;
    }

    class Data {
        boolean tvremote;
    }
}
