/*
 * Builds the LED_SET request, whose data holds one ledset flag.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class LedSetRequest extends MultiroomRequest<LedSetRequest.Data> {
    class Data {
        /**
         * Sent under the JSON key ledset.
         */
        boolean ledset;
    }

    public LedSetRequest(boolean ledset) {
        super(RouteMessageType.LED_SET.toString());
        data = new Data();
        data.ledset = ledset;
    }
}
