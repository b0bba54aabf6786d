/*
 * Builds the AUTO_DISPLAY_SET request, which carries the given on or off flag as its autodisplay
 * value.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class AutoDisplaySetRequest extends MultiroomRequest<AutoDisplaySetRequest.Data> {

    public AutoDisplaySetRequest(boolean autoDisplay) {
        super(RouteMessageType.AUTO_DISPLAY_SET.toString());

        data = new Data();
        data.autodisplay = autoDisplay;
    }

    class Data {
        boolean autodisplay;
    }

}
