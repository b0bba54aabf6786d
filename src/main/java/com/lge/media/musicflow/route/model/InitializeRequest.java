package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Resets the speaker to its factory settings. Header-only request.
 */
public class InitializeRequest extends MultiroomRequest<InitializeRequest.Data> {

    public InitializeRequest() {
        super(RouteMessageType.FACTORY_SET.toString());
    }

    class Data {
    }
}
