package com.lge.media.musicflow.route.model;

/**
 * Reply of LOCAL_TIME_SEARCH; only the result is read.
 */
public class LocalTimeSearchResponse extends MultiroomResponse<LocalTimeSearchResponse.Data> {
    class Data {
    }
}
