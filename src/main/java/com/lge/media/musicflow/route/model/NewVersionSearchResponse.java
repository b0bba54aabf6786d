package com.lge.media.musicflow.route.model;

/**
 * Reply of NEW_VER_SEARCH; only the result is read.
 */
public class NewVersionSearchResponse extends MultiroomResponse<NewVersionSearchResponse.Data> {
    class Data {
    }
}
