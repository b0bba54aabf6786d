/*
 * Builds a PLAY_TIME_SET request whose Data payload holds only the set flag given to the
 * constructor.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class PlayTimeSetRequest extends MultiroomRequest<PlayTimeSetRequest.Data> {

    public PlayTimeSetRequest(boolean set) {
        super(RouteMessageType.PLAY_TIME_SET.toString());

        data = new Data();
        data.set = set;
    }

    @SuppressWarnings("unused")
    class Data {

        boolean set;

    }

}
