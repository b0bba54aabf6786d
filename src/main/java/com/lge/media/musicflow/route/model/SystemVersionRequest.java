package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol System Version Request.
 *
 *
 * Sample Request Message:
 *
 * {"header":{"uuid": "S8ZF2716090090",
 *            "msg":  "SYSTEM_VER_REQ"} }
 *
 *
 * @see SystemVersionResponse
 */
public class SystemVersionRequest extends MultiroomRequest<SystemVersionRequest.Data> {

    /**
     * Header-only request. The versions come back as SystemVersionResponse, whose needable flag
     * reports a newer version.
     */
    public SystemVersionRequest() {
        super(RouteMessageType.SYSTEM_VER_REQ.toString());
    }

    class Data {
    }
}
