package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Breaks up the group the speaker belongs to. Header-only request.
 */
public class GroupDestroyRequest extends MultiroomRequest<GroupDestroyRequest.Data> {

    public GroupDestroyRequest() {
        super(RouteMessageType.GROUP_DESTROY.toString());
    }

    class Data {
    }
}
