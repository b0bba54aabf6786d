/*
 * Reply to an added playlist entry; getID returns the index field of its data.
 */
package com.lge.media.musicflow.route.model;

public class AddPlaylistResponse extends MultiroomResponse<AddPlaylistResponse.Data> {

    public class Data {
        public int index;
    }

    public int getID() {
        return data.index;
    }

}
