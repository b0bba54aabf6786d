/*
 * Keeps the best network setup information heard so far from speakers, where a lower networkType
 * wins: 0 is shown as wired, 1 as wireless, and 99 means none yet. Responses go through
 * applyResponse or updateWired, which replace the stored type only when the new one is lower;
 * otherwise they may fill in mesh details for the same type. getStatus turns the stored values
 * into a status code. Updates and getStatus lock on this instance, and networkType is volatile so
 * getNetworkType can read it without the lock.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.text.TextUtils;

import com.lge.media.musicflow.route.model.NetworkInfoResponse;

import java.net.InetSocketAddress;

public class CurrentNetworkInfo {
    private volatile int networkType = 99;

    private String ssid;
    private String password;

    private int meshId = -1;
    private int meshChannel = -1;

    private InetSocketAddress meshPortal;

    public CurrentNetworkInfo() {
        reset();
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setWirelessCredentials(String ssid, String password) {
        synchronized (this) {
            this.ssid = ssid;
            this.password = password;
        }
    }

    public void setMeshPortal(InetSocketAddress meshPortal) {
        this.meshPortal = meshPortal;
    }

    /**
     * A lower type replaces the type, mesh id and channel together and returns true. For the same
     * type, only positive values that differ are taken: stored type 1 with meshId -1 and input (1,
     * 5, -1) sets meshId to 5, keeps the channel and returns true. A higher type changes nothing
     * and returns false.
     */
    public boolean updateWireless(int networkType, int meshId, int meshChannel) {

        synchronized (this) {
            if (this.networkType > networkType) {
                this.networkType = networkType;
                this.meshId = meshId;
                this.meshChannel = meshChannel;

                return true;

            } else if (this.networkType == networkType) {
                boolean networkUpdated = false;

                if (this.meshId != meshId && meshId > 0) {
                    this.meshId = meshId;
                    networkUpdated = true;
                }

                if (this.meshChannel != meshChannel && meshChannel > 0) {
                    this.meshChannel = meshChannel;
                    networkUpdated = true;
                }

                return networkUpdated;
            }
        }

        return false;
    }

    /**
     * Only a lower type is taken. The portal address is stored only when the new type is 0 and the
     * address is non-null, and mesh id and channel stay as they were.
     */
    public boolean updateWired(int networkType, InetSocketAddress meshPortalAddr) {

        synchronized (this) {
            if (this.networkType > networkType) {
                this.networkType = networkType;

                if (this.networkType == 0 && meshPortalAddr != null) {
                    this.meshPortal = meshPortalAddr;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Credentials are overwritten on every response, even when updateWireless then rejects the
     * response's network type, and the result is that of updateWireless. The calls inside the
     * block re-enter the same lock.
     */
    public boolean applyResponse(InetSocketAddress sourceAddress, NetworkInfoResponse response) {
        synchronized (this) {
            // Network type이 0일 때만 message를 받은 sourceAddress로 mesh portal 갱신이다.
            if (response.getNetworkType() == 0)
                setMeshPortal(sourceAddress);

            setWirelessCredentials(response.getSsid(), response.getPassword());
            return updateWireless(response.getNetworkType(), response.getMeshId(), response.getMeshChannel());
        }
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public int getMeshId() {
        return meshId;
    }

    public int getMeshChannel() {
        return meshChannel;
    }

    public InetSocketAddress getMeshPortal() {
        return meshPortal;
    }

    /**
     * Starts from type 99 with empty credentials and mesh values of -1, which getStatus treats as
     * unset.
     */
    public void reset() {
        networkType = 99;

        ssid = "";
        password = "";

        meshId = -1;
        meshChannel = -1;
        meshPortal = null;
    }

    /**
     * Type 0 gives 2 until both mesh id and channel are positive, then 3. Type 1 gives 4 if the
     * SSID is empty, the mesh id is not positive, or a non-empty password is under 8 characters;
     * otherwise it gives 5. For example, a 7-character password gives 4, while an empty one is
     * accepted. Any other type gives 1.
     */
    public int getStatus() {
        synchronized (this) {
            switch (networkType) {
                case 0:
                    if (meshId <= 0 || meshChannel <= 0) {
                        return 2;
                    }

                    return 3;

                case 1:
                    if (TextUtils.isEmpty(ssid) || meshId <= 0
                            || (!TextUtils.isEmpty(password) && password.length() < 8)) {
                        return 4;
                    }

                    return 5;

            }
        }

        return 1;
    }

    @Override
    public final String toString() {
        switch (networkType) {
            case 0:
                return String.format("Current network info: (WIRED) mesh: %04d [%d], mesh portal: %s",
                        meshId, meshChannel, meshPortal == null ? "No mesh portal address" : meshPortal.toString());

            case 1:
                // The password is masked since this text is written to the log
                return String.format("Current network info: (WIRELESS) %s [%s] mesh: %04d",
                        TextUtils.isEmpty(ssid) ? "Empty" : ssid,
                        (TextUtils.isEmpty(password) ? "Empty" : "********"), meshId);

        }

        // Reached for any type other than 0 or 1, such as 99 after reset.
        return String.format("Current network info: %s [%s] - (%s) %04d [%d]",
                ssid == null ? "No AP" : ssid,
                password == null ? "null" : (password.isEmpty() ? "" : "********"),
                networkType == 0 ? "Wired" : (networkType == 1 ? "Wireless" : "None"),
                meshId, meshChannel);
    }
}
