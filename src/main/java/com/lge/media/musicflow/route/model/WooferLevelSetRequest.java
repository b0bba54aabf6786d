/*
 * Request of type WOOFER_LEVEL_SET that carries the given woofer level unchanged in the payload's
 * wooferlevel field.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class WooferLevelSetRequest extends MultiroomRequest<WooferLevelSetRequest.Data> {

    class Data {
        int wooferlevel;
    }

    public WooferLevelSetRequest(int wooferLevel) {
        super(RouteMessageType.WOOFER_LEVEL_SET.toString());

        this.data = new Data();

        this.data.wooferlevel = wooferLevel;
    }
}
