package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol UsageShareSet Response
 * <p />
 *
 *{"header":{"uuid": "S8ZF2716090090",
 *"key":  "0",
 *"msg": "USAGE_SHARE_SET"},
 *"data": {"sharing": true}}
 */
public class UsageShareSetResponse extends MultiroomResponse<UsageShareSetResponse.Data> {

    class Data {
        boolean sharing;
    }

    /**
     * Returns the sharing flag from the reply. As a primitive, it is never null.
     */
    public boolean getSharing() {
        return data.sharing;
    }
}
