package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Request of ADD_CLIENT. Header-only request; the speaker sends no reply.
 */
public class AddMeshClientRequest extends MultiroomRequest<AddMeshClientRequest.Data> {

    public AddMeshClientRequest() {
        super(RouteMessageType.ADD_CLIENT.toString());
    }

    class Data {
    }
}
