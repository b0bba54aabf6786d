/*
 * Builds the AUTO_VOL_SET request, which carries the given on or off flag as its autovol value.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class AutoVolumeSetRequest extends MultiroomRequest<AutoVolumeSetRequest.Data> {

    public AutoVolumeSetRequest(boolean autoVolume) {
        super(RouteMessageType.AUTO_VOL_SET.toString());

        data = new Data();
        data.autovol = autoVolume;
    }

    class Data {
        boolean autovol;
    }

}
