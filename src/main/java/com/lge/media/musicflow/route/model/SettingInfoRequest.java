/*
 * Builds a SETTING_INFO_REQ request with no payload fields; this constructor assigns no Data
 * object.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class SettingInfoRequest extends MultiroomRequest<SettingInfoRequest.Data> {

    public SettingInfoRequest() {
        super(RouteMessageType.SETTING_INFO_REQ.toString());
    }

    @SuppressWarnings("unused")
    class Data {

    }

}
