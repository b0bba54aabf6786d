/*
 * Builds the NIGHT_MODE_SET request, whose data holds one nightmode flag.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class NightModeSetRequest extends MultiroomRequest<NightModeSetRequest.Data> {
    class Data {
        /**
         * Gson writes the field name as the JSON key, so it must stay nightmode.
         */
        boolean nightmode;
    }

    public NightModeSetRequest(boolean nightmode) {
        super(RouteMessageType.NIGHT_MODE_SET.toString());
        data = new Data();
        data.nightmode = nightmode;
    }
}
