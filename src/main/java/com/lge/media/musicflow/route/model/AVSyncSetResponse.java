/*
 * Reply to an AV sync change; getAVSync returns the value carried in its data.
 */
package com.lge.media.musicflow.route.model;

public class AVSyncSetResponse extends MultiroomResponse<AVSyncSetResponse.Data> {

    class Data {
        int avsync;
    }

    public int getAVSync() {
        return data.avsync;
    }

}
