/*
 * Reply to a Bluetooth party mode change; getBTPartyMode returns the flag from its data.
 */
package com.lge.media.musicflow.route.model;

public class BTPartyModeSetResponse extends MultiroomResponse<BTPartyModeSetResponse.Data> {

    class Data {
        boolean btparty;
    }

    public boolean getBTPartyMode() {
        return data.btparty;
    }

}
