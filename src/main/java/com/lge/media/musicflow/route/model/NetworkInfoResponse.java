package com.lge.media.musicflow.route.model;

/**
 * The speaker's network: type (0 wired, 1 wireless, 2 mesh, as ProductInfoResponse.network), the
 * home Wi-Fi ssid and password it uses, and its mesh id and channel.
 */
public class NetworkInfoResponse extends MultiroomResponse<NetworkInfoResponse.Data> {

    class Data {
        int network;
        String ssid;
        String pwd;
        int meshid;
        int meshch;
    }

    public int getNetworkType() {
        return data.network;
    }

    public String getSsid() {
        return data.ssid;
    }

    public String getPassword() {
        return data.pwd;
    }

    public int getMeshId() {
        return data.meshid;
    }

    public int getMeshChannel() {
        return data.meshch;
    }
}
