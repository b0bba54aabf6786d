/*
 * Builds a request tagged with its route message type and no payload fields; this constructor
 * assigns no Data object.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class ReturnLGGroupRequest extends MultiroomRequest<ReturnLGGroupRequest.Data> {

    public ReturnLGGroupRequest() {
        super(RouteMessageType.RETURN_LG_GRP_REQ.toString());
    }

    @SuppressWarnings("unused")
    class Data {

    }

}
