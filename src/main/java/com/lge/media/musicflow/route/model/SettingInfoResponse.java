/*
 * Holds a device's settings snapshot, exposes it through typed getters, and uses it to prune a
 * settings menu. Each getter reads one field of the inherited data object directly, so a field
 * that was never set comes back as null. reBuildMenuList treats a null field as an unsupported
 * setting and removes the matching localized label from the caller's list, so it must run only
 * after data has been filled.
 */
package com.lge.media.musicflow.route.model;

import android.content.Context;

import com.lge.media.musicflow.R;

import java.util.ArrayList;

/**
 * <br><br>
 * Multiroomd Protocol Setting Info Response
 * {"header":{"uuid": "S8ZF2716090090",
 *            "key":  "0"},
 *            "data": {"drc": 0,
 *                     "autovol": 0,
 *                     "autodisplay": 0,
 *                     "battusage": 0,
 *                     "autopower": 0,
 *                     "wooferlevel": 0,
 *                     "stbtvremote": 0,
 *                     "tvremote": 1,
 *                     "btstandby": 0,
 *                     "groupcompress": 0,
 *                     "avsync": 0,
 *                     "settinginfover": 0,
 *                     "soundeffect": 0,
 *                     "ledset": 0,
 *                     "woofermax": 0,
 *                     "wooferoffset": 0,
 *                     "nightmode": 0,
 *                     "limit_bt_conn": 0,
 *                     "btparty": 0,
 *                     "ipv4addr": "1.1.1.1",
 *                     "ipv6addr": "AA56:5FAD.12CD:D646:0.44CE:AF5F:9750/64",
 *                     "rearboxlevel": 0,
 *                     "rearboxmax": 0,
 *                     "rearboxoffset": 0,
 *                     "rearboxon": 1}}
 */
public class SettingInfoResponse extends MultiroomResponse<SettingInfoResponse.Data> {

    /**
     * Field names match the keys of the sample message. The boxed Boolean and Integer types let
     * each field be null, and that null is how reBuildMenuList tells an absent setting from one
     * that is merely off or zero.
     */
    public class Data {
        public Boolean drc, autovol, autodisplay, autopower, btparty, stbtvremote,
                nightmode, soundeffect, tvremote, limit_bt_conn, btstandby,
                ledset, rearboxon;
        /**
         * woofermax, wooferoffset, settinginfover, rearboxmax and rearboxoffset have no menu
         * entry, so a null value in any of them never prunes anything.
         */
        public Integer battusage, wooferlevel, groupcompress, avsync,
                settinginfover, woofermax, wooferoffset, rearboxlevel,
                rearboxmax, rearboxoffset;
        /**
         * Both addresses are kept as raw strings and are not parsed or validated here.
         */
        public String ipv4addr, ipv6addr;
    }

    /**
     * Like every getter in this class, it dereferences data without a null check and returns the
     * field unchanged.
     */
    public String getIPV6Address() {
        return data.ipv6addr;
    }

    public String getIPV4Address() {
        return data.ipv4addr;
    }

    /**
     * Boolean getters can return null. Assigning the result to a primitive boolean would then
     * throw a NullPointerException on unboxing.
     */
    public Boolean getDRC() {
        return data.drc;
    }

    public Boolean getAutoVolume() {
        return data.autovol;
    }

    public Boolean getAutoDisplay() {
        return data.autodisplay;
    }

    /**
     * Integer getters can likewise return null for a setting the message left out, so callers must
     * check before unboxing.
     */
    public Integer getBatteryUsage() {
        return data.battusage;
    }

    public Boolean getAutoPower() {
        return data.autopower;
    }

    public Integer getWooferLevel() {
        return data.wooferlevel;
    }

    public Boolean getSTBTVRemote() {
        return data.stbtvremote;
    }

    public Boolean getTVRemote() {
        return data.tvremote;
    }

    public Boolean getBtStandby() {
        return data.btstandby;
    }

    public Integer getGroupCompress() {
        return data.groupcompress;
    }

    public Integer getAvAsync() {
        return data.avsync;
    }

    public Integer getSettingInfoVer() {
        return data.settinginfover;
    }

    public Boolean getSoundEffect() {
        return data.soundeffect;
    }

    public Boolean getLedSet() {
        return data.ledset;
    }

    public Integer getWooferMax() {
        return data.woofermax;
    }

    public Integer getWooferOffset() {
        return data.wooferoffset;
    }

    public Boolean getNightMode() {
        return data.nightmode;
    }

    public Boolean getBTParty() {
        return data.btparty;
    }

    public Boolean getBtLimit() {
        return data.limit_bt_conn;
    }

    public Integer getRearSpeakerLevel() {
        return data.rearboxlevel;
    }

    public Integer getRearSpeakerMax() { return data.rearboxmax; }

    public Integer getRearSpeakerOffset() { return data.rearboxoffset; }

    public Boolean getRearSpeakerState() { return data.rearboxon; }

    /**
     * Removes menu labels by value with ArrayList.remove(Object), which drops the first equal
     * string or does nothing if none matches. Matching therefore only works if menuList was built
     * from the same localized resource strings. Example: with data.drc null and nightmode false, a
     * list holding the DRC and night mode labels keeps only the night mode label.
     */
    public ArrayList reBuildMenuList(Context context, ArrayList<String> menuList) {
        // Each check compares with null only, so a setting reported as false or 0 keeps its menu
        // entry.
        if (data.drc == null) {
            menuList.remove(context.getString(R.string.drc));
        }
        if (data.autovol == null) {
            menuList.remove(context.getString(R.string.auto_volume));
        }
        if (data.autodisplay == null) {
            menuList.remove(context.getString(R.string.auto_display));
        }
        if (data.autopower == null) {
            menuList.remove(context.getString(R.string.auto_power));
        }
        if (data.nightmode == null) {
            menuList.remove(context.getString(R.string.night_mode));
        }
        if (data.soundeffect == null) {
            menuList.remove(context.getString(R.string.sound_effect_for_setting));
        }
        if (data.tvremote == null) {
            menuList.remove(context.getString(R.string.tv_remote));
        }
        if (data.stbtvremote == null) {
            menuList.remove(context.getString(R.string.stb_tv_remote));
        }
        if (data.btparty == null) {
            menuList.remove(context.getString(R.string.bt_party));
        }
        if (data.limit_bt_conn == null) {
            menuList.remove(context.getString(R.string.bt_connect_limit));
        }
        if (data.stbtvremote == null) {
            menuList.remove(context.getString(R.string.stb_tv_remote));
        }
        if (data.btstandby == null) {
            menuList.remove(context.getString(R.string.bt_stand_by_mode));
        }
        if (data.avsync == null) {
            menuList.remove(context.getString(R.string.av_sync));
        }
        if (data.battusage == null) {
            menuList.remove(context.getString(R.string.battery));
        }
        if (data.wooferlevel == null) {
            menuList.remove(context.getString(R.string.woofer_level));
        }
        if (data.groupcompress == null) {
            menuList.remove(context.getString(R.string.group_compress));
        }
        if (data.ledset == null) {
            menuList.remove(context.getString(R.string.led_indicator));
        }
        // rearboxlevel and rearboxon each control a separate entry, so a device can keep one rear
        // item and lose the other.
        if (data.rearboxlevel == null) {
            menuList.remove(context.getString(R.string.rear_box_level));
        }
        if (data.rearboxon == null) {
            menuList.remove(context.getString(R.string.rear_box));
        }
        // The returned list is the same object that was passed in, now modified in place.
        return menuList;
    }
}
