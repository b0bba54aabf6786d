package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.volume.VolumeConverter;

/**
 * <br><br>
 * Multiroomd Protocol Volume Change Response
 * <p />
 *
 Sample Response Message:
 * {"header":{"uuid": "S8ZF2716090090",
 *            "msg": "VOLUME_CHANGE"},
 *  "data":{"vol":20}}
 *  */
public class VolumeChangeResponse extends MultiroomResponse<VolumeChangeResponse.Data> {
    public class Data {
        public int vol;
    }

    /**
     * Returns the display volume from VolumeConverter, not the raw vol the device sent.
     */
    public int getVolume() {
        return VolumeConverter.toDisplayVolume(data.vol);
    }
}
