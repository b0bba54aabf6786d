package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol Speaker Channel Set Response
 * <p />
 *
 * Sample Response Message:
 *
 * {"header":{"uuid":"S8ZF2716090090",
 *            "key: "0",
 *            "msg": "SPK_CH_SET"},
 *            "data":{"ch": 0}}
 *
 * @see SpeakerChannelSetRequest
 */
public class SpeakerChannelChangeResponse extends MultiroomResponse<SpeakerChannelChangeResponse.Data> {

    public class Data {
        public int ch;
    }

    /**
     * Returns the ch value the device reports for SPK_CH_SET. As an int, it is never null.
     */
    public int getChannel() {
        return data.ch;
    }
}
