/*
 * Reply to an auto power change; getAutoPower returns the flag from its data.
 */
package com.lge.media.musicflow.route.model;

public class AutoPowerSetResponse extends MultiroomResponse<AutoPowerSetResponse.Data> {

    class Data {
        boolean autopower;
    }

    public boolean getAutoPower() {
        return data.autopower;
    }

}
