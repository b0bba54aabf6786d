package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 *  Multiroomd Protocol Speaker Add Set Request.
 * Enrolled speaker name and icon.
 * <p />
 *
 * Sample Request Message:
 *
 * {"header":{"uuid": "S8ZF2716090090",
 *              "key":  "0",
 *              "msg": "SPK_ADD_SET"},
 * "data": {"name": "Hallway Stage","icon": 0}}
 *
 * @see SpeakerAddResponse
 */
public class SpeakerAddSetRequest extends MultiroomRequest<SpeakerAddSetRequest.Data> {

    /**
     * image is sent under the icon key. Both it and name pass through unchanged, with no range or
     * null check.
     */
    public SpeakerAddSetRequest(String name, int image) {
        super(RouteMessageType.SPK_ADD_SET.toString());
        data = new Data();
        data.name = name;
        data.icon = image;
    }

    class Data {
        String name;
        int icon;
    }


}
