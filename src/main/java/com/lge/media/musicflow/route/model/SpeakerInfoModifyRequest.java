package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 *  Multiroomd Protocol SpkInfoModify Request
 * <p />
 *
 * Sample Request Message:
 * <p />
 *
 *     {"header":{"uuid":"S8ZF2716090090",
 *                "key: "0",
 *                "msg": "SPK_INFO_MODIFY"},
 *                 "data":{"name":"Bedroom"}}
 *
 * @see SpeakerInfoModifyResponse
 */
public class  SpeakerInfoModifyRequest extends MultiroomRequest<SpeakerInfoModifyRequest.Data> {

    /**
     * Only the name is set. icon is never assigned here, so it keeps the int default 0 in every
     * request.
     */
    public SpeakerInfoModifyRequest(String name) {
        super(RouteMessageType.SPK_INFO_MODIFY.toString());
        data = new Data();
        data.name = name;
    }

    class Data {
        String name;
        int icon;
    }


}
