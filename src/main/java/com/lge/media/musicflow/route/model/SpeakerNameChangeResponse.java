package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol Speaker Name Change Response.
 * <p />
 *
 * Sample  Response Message:
 *
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key":  "0",
 *            "msg":  "SPK_NAME_CHANGE"},
 * "data": {"name": "Moon","icon": 1, "mac": "..."} }
 */
public class SpeakerNameChangeResponse extends MultiroomResponse<SpeakerNameChangeResponse.Data> {
    /**
     * getName and getMacAddress may return null when the reply lacks them. getIcon, being an int,
     * never returns null.
     */
    public class Data {
        public String name;
        public int icon;
        public String macAddress;
    }

    public String getName() {
        return data.name;
    }

    public int getIcon() {
        return data.icon;
    }

    public String getMacAddress() {
        return data.macAddress;
    }
}
