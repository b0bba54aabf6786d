/*
 * Holds one speaker being set up, built from Bluetooth LE sightings and network routes, and drives
 * its setup over a GATT session. Each source adds identifiers to an uppercase alias list, which
 * SetupDeviceList matches against to tell whether a sighting is a device it already has.
 * updateFromBle and updateFromNetwork refresh the seen flags and timestamps, and expireStaleFlags
 * later clears them. Once createSession has made an EzSetupGatt and it reports connected, the send
 * methods write strings to the setup service's characteristics, with the command characteristic
 * written last. compareRank orders devices by network rank, preference, setup class and serial
 * number.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lge.ble.gatt.AdStructure;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;
import com.lge.media.musicflow.route.model.TestToneRequest;
import com.lge.media.musicflow.setup.ezsetup2.EzSetupGatt;
import com.lge.media.musicflow.setup.ezsetup2.EzSetupUuids;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.speaker.SpeakerInfo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Raw Comparable: compareTo casts its argument to SetupDevice and hands it to compareRank.
 */
public class SetupDevice implements Comparable{
    @SuppressWarnings("unused")
    private static final String TAG = SetupDevice.class.getSimpleName();

    /**
     * addAlias uppercases entries, skips those of two characters or fewer and keeps them unique;
     * the first entry labels log lines and toString.
     */
    private List<String>        aliases = new ArrayList<>();    // Known identifiers - addresses, names and UUIDs

    // Persistent data
    private String              deviceAddress;  // BLE address, also kept in "aliases"
    /**
     * The part of the BLE name before the last "(", or the route's display name.
     */
    private String              modelName = null;
    /**
     * Taken from the device type's model name or from the route's model name; compareSerial orders
     * devices by it.
     */
    private String              serialNumber;
    private int                 groupId;
    /**
     * Holds the icon resource that ProductModel.getIconRes returns for serialNumber.
     */
    private int                 modelCode;

    // Dynamic status
    private volatile int        setupType = DEVICE_CLASS_OTHER;
    /**
     * 99 is the rank given whenever the device is known only over BLE, which puts it after any
     * device with a lower rank in compareRank.
     */
    private volatile int        networkRank = 99;
    private boolean             networkSeen = false;
    private long                lastNetworkSeenTime;
    private boolean             bleSeen = false;
    private long                lastBleSeenTime;
    private UUID                uuid;
    private InetSocketAddress   socketAddress;
    private boolean             available = true;
    private boolean             flagged = false;
    /**
     * Volatile like setupType and networkRank, so a value written on one thread is visible to
     * others without locking.
     */
    private volatile SetupProgressState progressState = SetupProgressState.WAITING;
    private EzSetupGatt         setupSession;
    private boolean             preferred = false;

    /**
     * Once more than this many milliseconds have passed since the last sighting on one side,
     * expireStaleFlags clears that side's seen flag.
     */
    public static final int     KEEP_ALIVE_TIME_MS  = 5000;

    public static final int DEVICE_CLASS_BLE_CONNECTED  = 0;
    public static final int DEVICE_CLASS_BLE_BROADCAST  = 1;
    public static final int DEVICE_CLASS_LINEMAP        = 2;
    public static final int DEVICE_CLASS_OTHER          = 3;

    /**
     * Constructor for devices seen on BLE
     * @param device BLE device information
     */
    public SetupDevice(BleDeviceInfo device) {
        deviceAddress = device.getAddress();
        String name = device.getName();

        addAlias(deviceAddress);
        addAlias(name);

        // The model name is everything before the last "(", so "ABC(12)" gives "ABC". A name
        // without one is kept whole, as SpeakerModel.fromName reads it.
        int bracketIndex = name.lastIndexOf("(");
        modelName = bracketIndex < 0 ? name : name.substring(0, bracketIndex);
        serialNumber = device.getDeviceType().getModelName();
        groupId = device.getDeviceType().getCategory();
        networkRank = 99;
        setupType = classifyDevice(device);
        // A BLE-built device starts unavailable whatever its class; updateFromNetwork is the shown
        // path that makes it available.
        available = false;
        modelCode = ProductModel.getIconRes(serialNumber);

        markBleSeen();
    }

    /**
     * Constructor for devices seen on network connections
     * @param device The route on the network
     */
    public SetupDevice(MusicFlowRoute device) {
        this.uuid = device.getUuid();
        this.deviceAddress = device.getBtAddress();
        // uuid must be non-null here, because toString is called on it.
        addAlias(uuid.toString());
        addAlias(deviceAddress);
        addAlias(device.getBtFriendlyName());
        socketAddress = device.getSocketAddress();

        // Route-built devices always get class OTHER and start in CONNECTED_TO_NETWORK, with the
        // route's network type as their rank.
        setupType = DEVICE_CLASS_OTHER;
        serialNumber = device.getModelName();
        groupId = device.getModelType();
        networkRank = device.getNetworkType();
        available = true;
        modelCode = ProductModel.getIconRes(serialNumber);
        progressState = SetupProgressState.CONNECTED_TO_NETWORK;
        modelName = device.getDisplayName();

        markNetworkSeen();
    }

    /**
     * Checks the flags in the device's advertisement data for pairing mode.
     *
     * @param scanRecord BLE advertisement packet
     * @return true if the device is available for pairing
     */
    public static boolean isPairingMode(byte[] scanRecord) {
        // Reads the bytes at indexes 3 and 4, so the array needs at least five bytes;
        // classifyDevice passes only the manufacturer data and first checks that it is longer than
        // 4. Pairing mode needs bit 0x80 set in byte 3 and bit 0x40 clear in byte 4: 0x80 followed
        // by 0x00 gives true, 0x80 followed by 0x40 gives false, and 0x00 in byte 3 gives false at
        // once.
        int advFlags = scanRecord[3] & 0xff;
        if( (advFlags & 0x80) != 0) {
            int deviceFlags = scanRecord[4] & 0xff;
            return (deviceFlags & 0x40) == 0;
        }
        return false;
    }

    /** Classifies a BLE device by its advertisement data. */
    public static int classifyDevice(BleDeviceInfo deviceInfo) {
        // The checks run in order. The setup service UUID in the 128-bit UUID list wins first;
        // then manufacturer data longer than four bytes gives broadcast or linemap according to
        // pairing mode; anything else is OTHER.
        Map<Integer, AdStructure> ads = AdStructure.parse(deviceInfo.getScanRecord());
        // 7: complete list of 128-bit service UUIDs
        UUID uuidInAd = AdStructure.parseUuid( ads.get(7) );
        if (EzSetupUuids.serviceUuid.equals(uuidInAd) ) {
            return DEVICE_CLASS_BLE_CONNECTED;
        }

        // 255: manufacturer specific data
        if (ads.containsKey(255)) {
            byte[] manufSpecData = ads.get(255).getData();
            if (manufSpecData != null && manufSpecData.length > 4) {
                return isPairingMode(manufSpecData) ? DEVICE_CLASS_BLE_BROADCAST : DEVICE_CLASS_LINEMAP;
            }
        }

        return DEVICE_CLASS_OTHER;
    }

    /**
     * Compare a pair of serial numbers, character by character, using the
     * position of each character in a list of significant codes. If one serial
     * is a prefix of the other, the shorter one comes first.
     * @param snA Serial to compare
     * @param snB Serial to compare
     * @return Numeric score for this pairing
     */
    private int compareSerial(String snA, String snB) {
        // Case is ignored, so "m1" and "M1" score the same.
        snA = snA.toUpperCase();
        snB = snB.toUpperCase();

        // Field of significance in serial numbers, most critical items first
        String fos = "MRLASNP198764530";
        int p = 0;
        int scoreA = 0, scoreB = 0;
        // Walks positions up to the shorter length and stops right after the first position whose
        // characters rank differently. A character missing from fos ranks -1, before every listed
        // character. Example: "MR" against "MA" ties on M, then R (1) against A (3) gives 1 - 3 =
        // -2, so "MR" comes first.
        while (p < Math.min(snA.length(), snB.length()) && scoreA == scoreB) {
            scoreA = fos.indexOf(snA.charAt(p));
            scoreB = fos.indexOf(snB.charAt(p));
            p++;
        }

        // if both ended in at the same time but are not equal, then
        // the shorter one wins
        if ((scoreA == scoreB) && snA.length() != snB.length()) {
            // Equal scores with different lengths: "M1" against "M12" gives 2 - 3 = -1, so the
            // prefix comes first.
            return snA.length() - snB.length();
        }
        return scoreA - scoreB;
    }

    /**
     * Sets the flag and stamps the current time in milliseconds, which expireStaleFlags measures
     * from; markBleSeen does the same for BLE.
     */
    private long markNetworkSeen() {
        networkSeen = true;
        lastNetworkSeenTime = (new Date()).getTime();
        return lastNetworkSeenTime;
    }

    private long markBleSeen() {
        bleSeen = true;
        lastBleSeenTime = (new Date()).getTime();
        return lastBleSeenTime;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void expireStaleFlags(long time) {
        // The test is strict: a device seen at 1000 keeps its flag when checked at 6000 and loses
        // it at 6001. Each side expires on its own.
        if ((time - lastNetworkSeenTime) > KEEP_ALIVE_TIME_MS) {
            networkSeen = false;
        }

        if ((time - lastBleSeenTime) > KEEP_ALIVE_TIME_MS) {
            bleSeen = false;
        }
    }

    public void createSession(Context context, EzSetupGatt.Listener listener) {
        // A session is made at most once: later calls keep the first session and its listener, and
        // a device without a BLE address never gets one.
        if (setupSession == null) {
            // Ensure BLE address is available
            if (deviceAddress != null) {
                setupSession = new EzSetupGatt(context, deviceAddress, listener);
            }
        }
    }

    public void setProgressState(SetupProgressState progressState) {
        // Reads the first alias, so at least one alias must exist by the time this is called.
        Log.d(TAG, String.format("Progress state changed [%s (%d)]: %s ---> %s",
                aliases.get(0), aliases.size(), this.progressState.name(), progressState.name()));
        this.progressState = progressState;
    }

    public void addAlias(String alias) {
        // Null, empty and one- or two-character values, such as a missing name, are skipped.
        // Stored values are uppercased, so "ab:cd:ef" and "AB:CD:EF" count once.
        if (!TextUtils.isEmpty(alias) && alias.length() > 2) {
            alias = alias.toUpperCase();
            if (!aliases.contains(alias)) {
                aliases.add(alias);
            }
        }
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * The mesh id and channel travel in the ssid and password characteristics, and command "2"
     * is written last.
     */
    public boolean sendMeshInfo(int meshId, int meshChannel) {
        boolean result = false;
        // Nothing is written unless the session reports connected; the result only says that the
        // writes were issued.
        if (hasSession()) {
            setupSession.writeString(EzSetupUuids.serviceUuid,
                    EzSetupUuids.ssidCharacteristic, Integer.toString(meshId));
            setupSession.writeString(EzSetupUuids.serviceUuid,
                    EzSetupUuids.passwordCharacteristic, Integer.toString(meshChannel));
            setupSession.writeString(EzSetupUuids.serviceUuid,
                    EzSetupUuids.commandCharacteristic, "2");

            result = true;
        }

        return result;
    }

    /**
     * Refreshes the BLE timestamp, aliases and class on every sighting. A device not seen on the
     * network drops back to rank 99 and WAITING, and becomes unavailable unless its new class is
     * BLE_CONNECTED.
     */
    public boolean updateFromBle(BleDeviceInfo info) {
        markBleSeen();

        int newSetupType = classifyDevice(info);

        addAlias(info.getAddress());
        addAlias(info.getName());
        if (setupType != newSetupType) {
            setupType = newSetupType;
        }
        if (!isNetworkSeen()) {
            networkRank = 99;
            progressState = SetupProgressState.WAITING;
            if (setupType != DEVICE_CLASS_BLE_CONNECTED) {
                available = false;
            }
        }

        // The result is false on every path.
        return false;
    }

    public boolean updateFromNetwork(MusicFlowRoute device) {
        boolean updated = false;
        markNetworkSeen();
        this.uuid = device.getUuid();
        this.socketAddress = device.getSocketAddress();
        available = true;
        addAlias(uuid.toString());
        addAlias(device.getBtAddress());
        addAlias(device.getBtFriendlyName());

        // Progress only moves up to CONNECTED_TO_NETWORK, never down; a device that is further
        // along keeps its state.
        if (progressState.getCode() < SetupProgressState.CONNECTED_TO_NETWORK.getCode()) {
            progressState = SetupProgressState.CONNECTED_TO_NETWORK;
            updated = true;
        }
        // The result is true when either the progress state or the rank changed, and
        // refreshFromRoute passes that on.
        if (networkRank != device.getNetworkType()) {
            networkRank = device.getNetworkType();
            updated = true;
        }

        return updated;
    }


    public boolean sendCredentials(String ssid, String password) {
        boolean result = false;
        if (hasSession()) {
            setupSession.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.ssidCharacteristic, ssid);
            // A null or empty password skips the password write and sends command "4" instead of
            // "0".
            if (!TextUtils.isEmpty(password)) {
                setupSession.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.passwordCharacteristic, password);
                setupSession.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.commandCharacteristic, "0");
            } else {
                setupSession.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.commandCharacteristic, "4");
            }

            result = true;
        }
        return result;
    }

    /**
     * Same order as sendCredentials, with the mesh id added: command "1" with a password, "5"
     * without.
     */
    public boolean sendCredentialsWithMeshId(String ssid, String password, int meshId) {
        boolean result = false;
        if (hasSession()) {
            setupSession.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.ssidCharacteristic, ssid);
            // The mesh id goes to the network id characteristic, between the ssid and the
            // password.
            setupSession.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.networkIdCharacteristic, Integer.toString(meshId));
            if (!TextUtils.isEmpty(password)) {
                setupSession.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.passwordCharacteristic, password);
                setupSession.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.commandCharacteristic, "1");
            } else {
                setupSession.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.commandCharacteristic, "5");
            }

            result = true;
        }
        return result;
    }

    /**
     * Drops the first character of identifier, then checks for an alias ending with the rest, so "AB:CD"
     * matches any alias ending in "B:CD".
     */
    public boolean matchesAlias(String identifier) {
        boolean result = false;
        // Identifiers of two characters or fewer never match anything.
        if (!TextUtils.isEmpty(identifier) && identifier.length() > 2) {
            for (String alias : aliases) {
                // The match ignores case because aliases are stored uppercase; the identifier
                // suffix is recomputed on each pass of the loop.
                if (alias.endsWith(identifier.toUpperCase().substring(1))) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean sharesAlias(SetupDevice other) {
        boolean result = false;
        for (String alias : aliases) {
            // An exact match against the other device's stored aliases, unlike the suffix match in
            // matchesAlias.
            if (other.aliases.contains(alias)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    @Override
    public int compareTo(Object o) {
        return compareRank((SetupDevice)o);
    }


    public int getGroupId() {
        return groupId;
    }

    public void sendConnect(boolean forceRetry) {
        // With forceRetry, a preferred device gets sendConnectCommand and the others get
        // processNextCommand. Without forceRetry, a session in state 0 is left alone. With no
        // session, nothing is sent.
        if (setupSession != null) {
            if ( forceRetry ) {
                if ( isPreferred() ) {
                    setupSession.sendConnectCommand();
                    return;
                }
            } else if (setupSession.getConnectionState() == 0) {
                // session disconnected
                return;
            }

            setupSession.processNextCommand();
        }
    }

    public int getModelCode() {
        return modelCode;
    }

    public int getSetupType() {
        return setupType;
    }

    public int getNetworkRank() {
        return networkRank;
    }

    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isNetworkSeen() {
        return networkSeen;
    }

    public boolean isBleSeen() {
        return bleSeen;
    }

    public boolean hasSession() {
        // state 1: connected
        return( (setupSession != null) && (setupSession.getConnectionState() == 1) );
    }

    public boolean isPreferred() {
        return preferred;
    }

    public SetupProgressState getProgressState() {
        return progressState;
    }

    /**
     * No session is never ready. State 0 starts connecting and counts as ready once that is under way, and any other state counts as
     * ready.
     */
    public boolean isReady() {
        boolean result = false;
        if (setupSession != null) {
            if (setupSession.getConnectionState() == 0) {
                result = setupSession.connect();
            } else {
                result = true;
            }
        }

        return result;
    }

    public void sendCancel() {
        if(hasSession()) {
            // Only reads the address characteristic of a connected session; nothing is written.
            setupSession.readCharacteristic(
                    EzSetupUuids.serviceUuid,
                    EzSetupUuids.addressCharacteristic
            );
        }
    }

    public boolean sendTestTone() {
        boolean result = false;
        // The network path comes first: a device seen on the network gets a TestToneRequest at its
        // socket address even while a BLE session is open. Otherwise command "3" goes over BLE.
        if(networkSeen) {
            AsyncSocketManager.getInstance().send(
                    socketAddress,
                    new TestToneRequest(true)
            );
            result = true;
        } else if(hasSession()) {
            setupSession.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.commandCharacteristic, "3");
            result = true;
        }

        return result;
    }

    public void resetSession() {
        if(hasSession()) {
            setupSession.sendScanCommand();
        }
    }

    /**
     * Builds the speaker information for this device.
     */
    public SpeakerInfo toDeviceInfo() {
        // uuid and socketAddress stay null for a BLE-built device until updateFromNetwork runs.
        return new SpeakerInfo(uuid, socketAddress, modelName, modelCode, groupId);
    }

    @Override
    public String toString() {
        // Needs at least one alias, like setProgressState.
        return String.format(
                "%s, net: %s, setup: %s, ble conn: %s",
                aliases.get(0),
                networkRank,
                setupType,
                hasSession() ? "on" : "off"
        );
    }

    public String getModelName() {
        return modelName;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Compare this class to another device
     * @param other Device to compare
     * @return Numeric comparison
     */
    public int compareRank(SetupDevice other) {
        // Lower rank comes first, so rank 0 sorts before the BLE-only 99. Ties go to the preferred
        // device, then to the lower setup class (BLE_CONNECTED 0 before BLE_BROADCAST 1), then to
        // compareSerial.
        int result = (networkRank < other.networkRank ? -1 : (networkRank == other.networkRank ? 0 : 1));

        if (result == 0) {
            result = (isPreferred() ? (other.isPreferred() ? 0 : -1) : (other.isPreferred() ? 1 : 0));
            if (result == 0) {
                result = (setupType < other.setupType ? -1 : (setupType == other.setupType ? 0 : 1));
                // Consider the serial number
                if (result == 0) {
                    result = compareSerial(serialNumber, other.serialNumber);
                }
            }
        }

        return result;
    }
}
