/*
 * Exposes the index field of the response payload through getID.
 */
package com.lge.media.musicflow.route.model;

public class SetAlarmPlaylistResponse extends MultiroomResponse<SetAlarmPlaylistResponse.Data> {

    public int getID() {
        return data.index;
    }

    public class Data {

        /**
         * playlist index
         */
        public int index;

    }

}
