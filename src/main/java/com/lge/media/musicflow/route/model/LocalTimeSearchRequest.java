package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Seeks the track the speaker plays; position is sent in seconds.
 */
public class LocalTimeSearchRequest extends MultiroomRequest<LocalTimeSearchRequest.Data> {

    public LocalTimeSearchRequest(long positionMillis) {
        super(RouteMessageType.LOCAL_TIME_SEARCH.toString());
        data = new Data();
        data.position = (int) (positionMillis / 1000);
    }

    class Data {
        int position;
    }
}
