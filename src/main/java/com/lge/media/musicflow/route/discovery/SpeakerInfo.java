/*
 * Parses one discovery reply into a record of a speaker's properties. from reads the datagram as
 * UTF-8 text and requires a parsable "id" UUID. It fills every other field with opt lookups, so an
 * absent key gives 0, false, "" or a null array instead of failing. A reply that fails to parse
 * still yields an object whose id is null and whose other fields keep their defaults; isLocal
 * reports it as true, so callers can skip it.
 */
package com.lge.media.musicflow.route.discovery;

import com.koushikdutta.async.ByteBufferList;
import com.lge.media.musicflow.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A speaker's reply to the discovery broadcast: one JSON object, keyed like the PRODUCT_INFO
 * reply, e.g. {"id":"<uuid>","name":"Kitchen","modelname":"NP8340","modeltype":1,"network":1,
 * "reg":true,...}. Used by MultiroomRemotePlayService (routes) and the developer speaker list.
 */
public class SpeakerInfo {

    public InetSocketAddress address;
    private UUID id;
    private boolean registered;

    public String name;
    public String modelName;
    public int modelType;
    public int networkType;
    public int volume;
    public String bluetoothMac;
    public String bluetoothName;
    public int icon;
    public int[] eqList;
    public int protocolVersion;
    public boolean update;
    public int groupId;
    public int speakerType;
    public int[] functionList;
    public int function;
    public String region;
    public boolean mute;
    public int channel;
    public int meshId;
    public int meshIndex;
    public String wiredMac;
    public String wirelessMac;
    public int extraFlags;          // encryption flags (0x10 = AES)
    public String beVersion;
    public String micomVersion;
    public String dspVersion;
    public String hdmiVersion;

    private SpeakerInfo(InetSocketAddress address) {
        this.address = address;
    }

    public static SpeakerInfo from(InetSocketAddress address, ByteBufferList data) {
        SpeakerInfo info = new SpeakerInfo(address);
        // trim drops surrounding whitespace and control characters before the JSON is parsed.
        String text = data.readString(StandardCharsets.UTF_8).trim();
        try {
            JSONObject json = new JSONObject(text);
            // A missing id makes getString throw JSONException, and a malformed one makes
            // UUID.fromString throw IllegalArgumentException; both land in the catch below.
            info.id = UUID.fromString(json.getString("id"));
            // From here on nothing throws: for example, a reply without "vol" gives volume 0, and
            // one without "name" gives "".
            info.registered = json.optBoolean("reg");
            info.name = json.optString("name");
            info.modelName = json.optString("modelname");
            info.modelType = json.optInt("modeltype");
            info.networkType = json.optInt("network");
            info.volume = json.optInt("vol");
            info.bluetoothMac = json.optString("btmac");
            info.bluetoothName = json.optString("btname");
            info.icon = json.optInt("icon");
            info.eqList = toIntArray(json.optJSONArray("eqlist"));
            info.protocolVersion = json.optInt("protover");
            info.update = json.optBoolean("update");
            info.groupId = json.optInt("groupid");
            info.speakerType = json.optInt("spktype");
            info.functionList = toIntArray(json.optJSONArray("functionlist"));
            info.function = json.optInt("function");
            info.region = json.optString("region");
            info.mute = json.optBoolean("mute");
            info.channel = json.optInt("channel");
            info.meshId = json.optInt("meshid");
            info.meshIndex = json.optInt("meshch");
            info.wiredMac = json.optString("wiredmac");
            info.wirelessMac = json.optString("wirelessmac");
            info.extraFlags = json.optInt("encrypt");
            info.beVersion = json.optString("bever");
            info.micomVersion = json.optString("micom");
            info.dspVersion = json.optString("dsp");
            info.hdmiVersion = json.optString("hdmi");
        } catch (JSONException | IllegalArgumentException e) {
            // Not a speaker descriptor (e.g. our own probe): id stays null and isLocal() is true.
            info.id = null;
        }
        return info;
    }

    /**
     * A null array gives null; an entry that is not a number becomes 0, so [1,"x",3] yields
     * {1,0,3}.
     */
    private static int[] toIntArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optInt(i);
        }
        return values;
    }

    public UUID getId() {
        return id;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * True for a datagram that did not come from a speaker: this phone's own address, or a payload
     * that is no speaker descriptor.
     */
    public boolean isLocal() {
        // A null id decides the result before the address is looked at; otherwise the sender
        // counts as local when it is this phone's WLAN address.
        return id == null || address.getAddress().equals(DeviceUtils.findWlanAddress());
    }

    @Override
    public String toString() {
        // The flags print as two hex digits, so extraFlags 16 shows as "0x10".
        return String.format("%s [%s] %s (%s) type %d, network %d, %s, flags 0x%02x",
                name, id, modelName, address, modelType, networkType,
                registered ? "registered" : "un-registered", extraFlags);
    }
}
