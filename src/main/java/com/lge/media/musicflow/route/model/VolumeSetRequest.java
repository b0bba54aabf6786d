/*
 * Volume-set request. The given volume is converted with VolumeConverter.toDeviceVolume before it
 * is stored, while fadetime is passed through unchanged.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.volume.VolumeConverter;

public class VolumeSetRequest extends MultiroomRequest<VolumeSetRequest.Data> {

    class Data {
        int vol;
        int fadetime;
    }

    public VolumeSetRequest(int vol, int fadetime) {
        super(RouteMessageType.VOLUME_SETTING.toString());

        this.data = new Data();

        this.data.vol = VolumeConverter.toDeviceVolume(vol);
        this.data.fadetime = fadetime;
    }
}
