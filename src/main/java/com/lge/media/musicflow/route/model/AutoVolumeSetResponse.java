/*
 * Reply to an auto volume change; getAutoVolume returns the flag from its data.
 */
package com.lge.media.musicflow.route.model;

public class AutoVolumeSetResponse extends MultiroomResponse<AutoVolumeSetResponse.Data> {

    class Data {
        boolean autovol;
    }

    public boolean getAutoVolume() {
        return data.autovol;
    }

}
