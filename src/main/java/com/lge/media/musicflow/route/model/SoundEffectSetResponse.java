package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 *  Multiroomd Protocol Sound Effect Set Response
 * <p />
 *
 * Sample Response Message:
 *
 *     {"header":{"uuid": "S8ZF2716090090",
 *                "key":  "0",
 *                "msg":  "SND_EFFECT_SET"},
 *      "data": {"soundeffect": true}}
 *
 * @see SoundEffectSetRequest
 */
public class SoundEffectSetResponse extends MultiroomResponse<SoundEffectSetResponse.Data> {

    class Data {
        boolean soundeffect;
    }

    /**
     * Returns the state the device reports. As a primitive, it reads false when the flag is off
     * and is never null.
     */
    public boolean getSoundEffect() {
        return data.soundeffect;
    }
}
