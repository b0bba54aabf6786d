/*
 * Returns the payload's woofer level; data must be set before getWooferLevel runs.
 */
package com.lge.media.musicflow.route.model;

public class WooferLevelSetResponse extends MultiroomResponse<WooferLevelSetResponse.Data> {

    class Data {
        int wooferlevel;
    }

    public int getWooferLevel() {
        return this.data.wooferlevel;
    }
}
