/*
 * Reply to an auto display change; getAutoDisPlay returns the flag from its data.
 */
package com.lge.media.musicflow.route.model;

public class AutoDisplaySetResponse extends MultiroomResponse<AutoDisplaySetResponse.Data> {

    class Data {
        boolean autodisplay;
    }

    public boolean getAutoDisPlay() {
        return data.autodisplay;
    }

}
