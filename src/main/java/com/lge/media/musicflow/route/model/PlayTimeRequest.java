package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Request side of the PLAY_TIME notice, which the speaker sends by itself. Header-only request.
 */
public class PlayTimeRequest extends MultiroomRequest<PlayTimeRequest.Data> {

    public PlayTimeRequest() {
        super(RouteMessageType.PLAY_TIME.toString());
    }

    class Data {
    }
}
