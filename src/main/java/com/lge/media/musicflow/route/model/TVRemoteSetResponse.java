package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 *  Multiroomd Protocol TV Remote Set Response
 * <p />
 *
 * Sample Response Message:
 *
 *     {"header":{"uuid": "S8ZF2716090090",
 *                "key":  "0",
 *                "msg":  "TV_REMOTE_SET"},
 *      "data": {"tvremote": true}}
 *
 * @see TVRemoteSetRequest
 */
public class TVRemoteSetResponse extends MultiroomResponse<TVRemoteSetResponse.Data> {

    class Data {
        boolean tvremote;
    }

    /**
     * Returns the TV remote state the device reports. As a primitive, it is never null.
     */
    public boolean getTVRemote() {
        return data.tvremote;
    }
}
