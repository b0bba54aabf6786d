package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 *  Multiroomd Protocol Surround Destroy Request
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key":  "0",
 *            "msg": "SURROUND_DESTROY"} }
 *
 */
public class SurroundDestroyRequest extends MultiroomRequest<SurroundDestroyRequest.Data> {

    /**
     * Header-only request: no data object is created, because the sample message has no data part.
     */
    public SurroundDestroyRequest() {
        super(RouteMessageType.SURROUND_DESTROY.toString());
    }

    class Data {
    }
}
