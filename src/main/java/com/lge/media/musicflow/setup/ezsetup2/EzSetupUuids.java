/*
 * Holds the UUIDs of the EzSetup GATT service and its characteristics, which share one base and
 * differ only in the last hex digit of the first group. It also holds the standard Client
 * Characteristic Configuration descriptor and maps each UUID to a text label.
 */
package com.lge.media.musicflow.setup.ezsetup2;

import java.util.UUID;

public class EzSetupUuids {
    public static final UUID serviceUuid = UUID.fromString("B02077E0-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID ssidCharacteristic = UUID.fromString("B02077E1-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID passwordCharacteristic = UUID.fromString("B02077E2-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID networkIdCharacteristic = UUID.fromString("B02077E3-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID addressCharacteristic = UUID.fromString("B02077E4-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID commandCharacteristic = UUID.fromString("B02077E5-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID notificationCharacteristic = UUID.fromString("B02077E6-13BE-11E5-BA08-0002A5D5C51B");
    /**
     * 0x2902 on the Bluetooth base UUID is the standard descriptor that a client writes to turn on
     * notifications or indications.
     */
    public static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Checks the service first, then the characteristics, then the descriptor; null or any other
     * UUID gives the Unknown label, so the result is never null.
     */
    public static String describeUuid(UUID uuid) {
        String uuidDescription = null;
        if (serviceUuid.equals(uuid)) {
            uuidDescription = "EzSetup service     ";
        } else if (ssidCharacteristic.equals(uuid)) {
            uuidDescription = "SSID characteristic        ";
        } else if (passwordCharacteristic.equals(uuid)) {
            uuidDescription = "Password characteristic    ";
        } else if (networkIdCharacteristic.equals(uuid)) {
            uuidDescription = "Network ID characteristic  ";
        } else if (addressCharacteristic.equals(uuid)) {
            uuidDescription = "Address characteristic     ";
        } else if (commandCharacteristic.equals(uuid)) {
            uuidDescription = "Command characteristic     ";
        } else if (notificationCharacteristic.equals(uuid)) {
            uuidDescription =  "Notification characteristic";
        } else if (clientConfigDescriptor.equals(uuid)) {
            uuidDescription =  "Client Characteristic configuration";
        } else {
            uuidDescription =  "Unknown UUID               ";
        }
        return uuidDescription;
    }
}
