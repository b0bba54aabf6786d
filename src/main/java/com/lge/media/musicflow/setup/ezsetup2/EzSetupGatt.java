/*
 * GATT client for the EzSetup service that scrambles every outgoing payload, optionally splits it
 * into numbered chunks, and turns the GATT callbacks into calls on a Listener. After service
 * discovery succeeds, it enables notifications on the notification characteristic. Written data
 * passes through the Codec before reaching the base client. Incoming characteristic values are
 * decoded, stripped of their chunk header when framing is on, and handed to the listener. When a
 * decoded message equals "6", the same string sendConnectCommand writes, the client disconnects
 * and closes.
 */
package com.lge.media.musicflow.setup.ezsetup2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.lge.ble.gatt.GattClient;

import java.util.UUID;

public class EzSetupGatt extends GattClient {

    public interface Listener {
        void onConnectionChanged(EzSetupGatt client, boolean success);
        void onConnected(EzSetupGatt client);
        void onDisconnected(EzSetupGatt client);
        void onCharacteristicRead(EzSetupGatt client, BluetoothGattCharacteristic characteristic);
        void onCharacteristicWrite(EzSetupGatt client, BluetoothGattCharacteristic characteristic, boolean success);
        void onMessageReceived(EzSetupGatt client, BluetoothGattCharacteristic characteristic, String message, boolean success);
    }

    public interface Codec {
        byte[] encode(byte[] data);
        byte[] decode(byte[] data);
    }

    private Listener listener = null;
    /**
     * Both directions call xorScramble, and XOR with the same key is its own inverse, so decode
     * undoes encode.
     */
    private Codec codec;
    // XOR key applied cyclically to every payload
    private static final byte SCRAMBLE_KEY[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * Static, so switching framing affects every instance; both writeCharacteristic and
     * onCharacteristicWriteResult read it.
     */
    public static volatile boolean framingEnabled = true;

    public EzSetupGatt(Context context, String address, Listener listener) {
        super(context, address);
        codec = new Codec() {
            @Override
            public byte[] encode(byte[] data) {
                return xorScramble(data);
            }
            @Override
            public byte[] decode(byte[] data) {
                return xorScramble(data);
            }
        };
        this.listener = listener;
    }

    /**
     * Returns null instead of throwing when src is null or the range is negative or runs past the
     * end.
     */
    public static byte[] copyRange(byte[] src, int offset, int length) {
        byte[] dst = null;
        if (offset >= 0 && length >= 0 && src != null && offset + length <= src.length) {
            dst = new byte[length];
            for (int i = 0; i < length; i++)
                dst[i] = src[offset + i];
        }
        return dst;
    }

    /**
     * Works on a clone, so the input array is left unchanged, and the key repeats every 10 bytes
     * through i % 10. Null input gives null.
     */
    public static byte[] xorScramble(byte[] src) {
        byte[] dst = null;
        if (src != null) {
            int length = src.length;
            dst = src.clone();
            for (int i = 0; i < length; i++) {
                dst[i] ^= SCRAMBLE_KEY[i % 10];
            }
        }
        return dst;
    }

    @Override
    public void onValueChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        if (listener != null) {
            listener.onCharacteristicRead(this, characteristic);
        }
    }

    @Override
    public void onCharacteristicReadResult(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
        if (listener != null) {
            listener.onCharacteristicWrite(this, characteristic, success);
        }
    }

    @Override
    public void onServicesDiscoveredResult(BluetoothDevice device, boolean success) {
        super.onServicesDiscoveredResult(device, success);

        // Notifications are enabled only on success, but the listener hears the result either way.
        if (success) {
            setNotification(EzSetupUuids.serviceUuid, EzSetupUuids.notificationCharacteristic, true);
        }

        listener.onConnectionChanged(this, success);
    }

    public void writeString(UUID service, UUID characteristic, String data) {
        // The string is converted with the platform default charset.
        writeCharacteristic(service, characteristic, data.getBytes());
    }

    @Override
    public void writeCharacteristic(UUID service, UUID characteristic, byte[] data) {
        if (framingEnabled) {
            // Split into chunks of 18 bytes, each prefixed with (total count << 4 | index)
            final int LENGTH = 18;
            // Ceiling division: 40 bytes give TOTAL = (40 + 17) / 18 = 3, meaning chunks of 18, 18
            // and 4 bytes with header bytes 0x30, 0x31 and 0x32. Empty data gives TOTAL 0 and no
            // write at all.
            int TOTAL = (data.length + LENGTH - 1) / LENGTH;

            for (int i = 0, offset = 0; offset < data.length; i++) {
                int length = data.length - offset;
                if (length > LENGTH)
                    length = LENGTH;

                byte[] src = copyRange(data, offset, length);
                if (src == null) {
                    break;
                }

                byte[] dst = new byte[length + 1];
                // Both fields are masked to 4 bits, so counts and indexes above 15 wrap; 15 chunks
                // of 18 bytes (270 bytes) is the largest payload whose headers stay distinct.
                dst[0] = (byte) (((TOTAL & 0x0F) << 4) | (i & 0x0F));

                for (int j = 0; j < length; j++)
                    dst[j + 1] = src[j];

                offset += length;
                // The header is added before encoding, so it is scrambled along with the chunk.
                super.writeCharacteristic(service, characteristic, codec.encode(dst));
            }
        } else {
            // Unframed data goes out as one write of the whole encoded payload.
            super.writeCharacteristic(service, characteristic, codec.encode(data));
        }
    }

    @Override
    public void onCharacteristicWriteResult(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
        String message = new String(codec.decode(characteristic.getValue()));
        if (framingEnabled) {
            // Drops the one-character chunk header that framing adds.
            message = message.substring(1);
        }

        if (listener != null) {
            listener.onMessageReceived(this, characteristic, message, success);
        }

        // A message of "6" ends the session, because processNextCommand disconnects and closes.
        if (message.equalsIgnoreCase("6")) {
            processNextCommand();
        }
    }

    @Override
    protected void discoverServices() {
        // The listener's onConnected fires right after discovery is requested, separately from the
        // discovery result reported through onServicesDiscoveredResult.
        super.discoverServices();

        if (listener != null) {
            listener.onConnected(this);
        }
    }

    @Override
    protected void resetConnectionState() {
        super.resetConnectionState();

        if (listener != null) {
            listener.onDisconnected(this);
        }
    }

    /**
     * Synchronized so that concurrent callers cannot interleave their disconnect and close calls.
     */
    public synchronized void processNextCommand() {
        disconnect();
        close();
    }

    public void sendConnectCommand() {
        writeString(EzSetupUuids.serviceUuid, EzSetupUuids.commandCharacteristic, "6");
    }

    public void sendScanCommand() {
        writeString(EzSetupUuids.serviceUuid, EzSetupUuids.commandCharacteristic, "8");
    }

}
