package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Asks the speaker for the track it plays now; the reply is a PlayInfoResponse.
 */
public class PlayInfoRequest extends MultiroomRequest<PlayInfoRequest.Data> {

    public PlayInfoRequest() {
        super(RouteMessageType.PLAY_INFO_REQ.toString());
    }

    class Data {
    }
}
