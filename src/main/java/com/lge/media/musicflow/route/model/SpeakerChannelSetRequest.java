package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol Speaker Channel Set Request.
 * <p />
 *
 * Sample Request Message:
 *
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key": "0",
 *            "msg": "SPK_CH_SET"},
 * "data": {"ch":0}}
 *
 * @see SpeakerChannelChangeResponse
 */
public class SpeakerChannelSetRequest extends MultiroomRequest<SpeakerChannelSetRequest.Data> {

    /**
     * channel goes out as ch with no range check. The reply's ch is read by
     * SpeakerChannelChangeResponse.
     */
    public SpeakerChannelSetRequest(int channel) {
        super(RouteMessageType.SPK_CH_SET.toString());
        data = new Data();
        data.ch = channel;
    }

    class Data {
        int ch;
    }


}
