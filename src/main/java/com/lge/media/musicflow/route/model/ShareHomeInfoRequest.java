package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol Share Home Info Request
 * {"header":{"uuid": "S8ZF2716090090",
 * "key":  "0",
 * "msg":  "SHARE_HOME_INFO"},
 * "data": {"ssid": "DW909",
 * "pwd" : "123"}}
 */
public class ShareHomeInfoRequest extends MultiroomRequest<ShareHomeInfoRequest.Data> {

    /**
     * The network name and password are sent exactly as given. Neither is checked for null or
     * empty here.
     */
    public ShareHomeInfoRequest(String ssid, String pwd) {
        super(RouteMessageType.SHARE_HOME_INFO.toString());
        data = new Data();
        data.ssid = ssid;
        data.pwd = pwd;
    }

    class Data {
        String ssid;
        String pwd;
    }


}
