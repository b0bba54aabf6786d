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
    public int protocol;            // icon
    public int[] channelMap;        // eqlist
    public int sourceType;          // protocol version
    public boolean multiroomEnabled; // update
    public int groupId;
    public int capabilities;        // spktype
    public int[] supportedFormats;  // functionlist
    public int audioFormat;         // function
    public String serialNumber;     // region
    public boolean groupable;       // mute
    public int volumeStep;          // channel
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
        String text = data.readString(StandardCharsets.UTF_8).trim();
        try {
            JSONObject json = new JSONObject(text);
            info.id = UUID.fromString(json.getString("id"));
            info.registered = json.optBoolean("reg");
            info.name = json.optString("name");
            info.modelName = json.optString("modelname");
            info.modelType = json.optInt("modeltype");
            info.networkType = json.optInt("network");
            info.volume = json.optInt("vol");
            info.bluetoothMac = json.optString("btmac");
            info.bluetoothName = json.optString("btname");
            info.protocol = json.optInt("icon");
            info.channelMap = toIntArray(json.optJSONArray("eqlist"));
            info.sourceType = json.optInt("protover");
            info.multiroomEnabled = json.optBoolean("update");
            info.groupId = json.optInt("groupid");
            info.capabilities = json.optInt("spktype");
            info.supportedFormats = toIntArray(json.optJSONArray("functionlist"));
            info.audioFormat = json.optInt("function");
            info.serialNumber = json.optString("region");
            info.groupable = json.optBoolean("mute");
            info.volumeStep = json.optInt("channel");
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
        return id == null || address.getAddress().equals(DeviceUtils.findWlanAddress());
    }

    @Override
    public String toString() {
        return String.format("%s [%s] %s (%s) type %d, network %d, %s, flags 0x%02x",
                name, id, modelName, address, modelType, networkType,
                registered ? "registered" : "un-registered", extraFlags);
    }
}
