/*
 * Reads the groupcompress value from the data object of a speaker reply.
 */
package com.lge.media.musicflow.route.model;

public class GroupCompressStateResponse extends MultiroomResponse<GroupCompressStateResponse.Data> {
    class Data {
        int groupcompress;
    }

    public int getGroupCompressState() {
        return data.groupcompress;
    }
}
