/*
 * Builds the AUTO_POWER_SET request, which carries the given on or off flag as its autopower
 * value.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class AutoPowerSetRequest extends MultiroomRequest<AutoPowerSetRequest.Data> {

    public AutoPowerSetRequest(boolean autoPower) {
        super(RouteMessageType.AUTO_POWER_SET.toString());

        data = new Data();
        data.autopower = autoPower;
    }

    class Data {
        boolean autopower;
    }

}
