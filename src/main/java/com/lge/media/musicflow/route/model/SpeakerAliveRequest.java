package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol Speaker Alive Request.
 * Verify Speaker card alive.
 * <p />
 *
 * Sample Request Message:
 *
 * {"header":{"uuid": "S8ZF2716090090",
 *            "msg": "SPK_ALIVE"} }
 *
 *
 */
public class SpeakerAliveRequest extends MultiroomRequest<SpeakerAliveRequest.Data> {

    /**
     * Header-only request: data is never assigned, which matches the sample with no data part.
     */
    public SpeakerAliveRequest() {
        super(RouteMessageType.SPK_ALIVE.toString());
    }

    class Data {
    }
}
