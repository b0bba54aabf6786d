/*
 * Builds the BT_PARTYMODE_SET request, which carries the given on or off flag as its btparty
 * value.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class BTPartyModeRequest extends MultiroomRequest<BTPartyModeRequest.Data> {

    public BTPartyModeRequest(boolean btParty) {
        super(RouteMessageType.BT_PARTYMODE_SET.toString());

        data            = new Data();
        data.btparty    = btParty;
    }

    class Data {
        boolean btparty;
    }

}
