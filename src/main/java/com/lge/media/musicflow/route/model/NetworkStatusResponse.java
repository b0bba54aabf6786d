/*
 * Reads the numeric status from the data object of a speaker reply.
 */
package com.lge.media.musicflow.route.model;

public class NetworkStatusResponse extends MultiroomResponse<NetworkStatusResponse.Data> {
    class Data {
        int status;
    }

    public int getStatus() {
        return data.status;
    }
}
