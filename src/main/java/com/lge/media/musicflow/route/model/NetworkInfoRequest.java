package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Asks the speaker how it is connected; the reply is a NetworkInfoResponse. Header-only request.
 */
public class NetworkInfoRequest extends MultiroomRequest<NetworkInfoRequest.Data> {

    public NetworkInfoRequest() {
        super(RouteMessageType.NETWORK_INFO_REQ.toString());
    }

    class Data {
    }
}
