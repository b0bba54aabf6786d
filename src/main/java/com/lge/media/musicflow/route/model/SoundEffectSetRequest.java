package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * <br><br>
 * Multiroomd Protocol SndEffectSet Request
 * <p />
 * Sample Request Message:
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key":  "0",
 *            "msg":  "SND_EFFECT_SET"},
 * "data": {"soundeffect": true}}
 *
 * @see SoundEffectSetResponse
 */
public class SoundEffectSetRequest extends MultiroomRequest<SoundEffectSetRequest.Data> {
    /**
     * The flag is sent under the key soundeffect. The reply, per its sample, carries the same key
     * back in SoundEffectSetResponse.
     */
    public SoundEffectSetRequest(boolean soundeffect) {
        super(RouteMessageType.SND_EFFECT_SET.toString());
        data = new Data();
        data.soundeffect = soundeffect;
    }

    class Data {
        boolean soundeffect;
    }
}
