package com.lge.media.musicflow.setup;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import speaker.Speaker;
import speaker.Speakers;

/**
 * The Bluetooth side of a speaker that is not set up yet, through Robolectric's Bluetooth shadows: it
 * advertises the setup service, serves it over GATT (SSID, password, network id, BT address, command,
 * notification) and, told the home Wi-Fi's name and password, joins that Wi-Fi: its speaker stand-in comes
 * up on the loopback network, unregistered. Writes arrive in chunks of a header byte (total << 4 | index)
 * and up to 18 bytes; the app's scramble key is blank, so the bytes travel as they are.
 */
public final class BleSpeaker {
    public static final UUID SERVICE = UUID.fromString("B02077E0-13BE-11E5-BA08-0002A5D5C51B");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public final Speaker speaker;
    private final Speakers set;
    private final String ssid;
    private final String password;
    /** Whether it joins the network it was told of (a speaker out of range of the AP never shows up). */
    public boolean reachesNetwork = true;
    /** Every message written, "characteristic-name=value" in order. */
    public final List<String> written = new ArrayList<>();
    /** The header byte of every chunk written, in order. */
    public final List<Integer> headers = new ArrayList<>();
    private final Map<UUID, ByteArrayOutputStream> partial = new HashMap<>();
    private final Map<UUID, String> values = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notification;
    private int state = BluetoothProfile.STATE_DISCONNECTED;

    public BleSpeaker(Speakers set, Speaker speaker, String ssid, String password) {
        this.set = set;
        this.speaker = speaker;
        this.ssid = ssid;
        this.password = password;
    }

    /** Switched on in setup mode: the phone's LE scanner will see its advertisement. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(speaker.btMac);
        shadowOf(device).setName(speaker.btName);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, System.nanoTime()));
    }

    /** Flags, the 128-bit setup service (little-endian) and the complete local name. */
    private byte[] advertisement() {
        byte[] name = speaker.btName.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        b.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        b.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return b.array();
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int last = 0xE1; last <= 0xE6; last++) {
            UUID uuid = UUID.fromString(String.format("B02077%02X-13BE-11E5-BA08-0002A5D5C51B", last));
            int properties = last == 0xE4 ? BluetoothGattCharacteristic.PROPERTY_READ
                    : last == 0xE6 ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_WRITE;
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (last == 0xE4) {
                byte[] mac = new byte[6];
                for (int i = 0; i < 6; i++) {
                    mac[i] = (byte) Integer.parseInt(speaker.btMac.substring(i * 3, i * 3 + 2), 16);
                }
                characteristic.setValue(mac);
            }
            if (last == 0xE6) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                notification = characteristic;
                shadow.allowCharacteristicNotification(characteristic);
            }
            service.addCharacteristic(characteristic);
        }
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            /** As the Bluetooth stack does: once per change, some 100 ms after it was asked for. */
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState != state) {
                    state = newState;
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> app.onConnectionStateChange(g, status, newState), 100);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                received(c.getUuid(), c.getValue());
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
        });
        shadow.notifyConnection(speaker.btMac);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** One chunk; a message is whole with the chunk whose index is the last of the total. */
    private void received(UUID uuid, byte[] chunk) {
        headers.add(chunk[0] & 0xFF);
        ByteArrayOutputStream message = partial.computeIfAbsent(uuid, u -> new ByteArrayOutputStream());
        message.write(chunk, 1, chunk.length - 1);
        int total = (chunk[0] >> 4) & 0x0F;
        int index = chunk[0] & 0x0F;
        if (index < total - 1) {
            return;
        }
        partial.remove(uuid);
        String value = new String(message.toByteArray(), StandardCharsets.UTF_8);
        String name = name(uuid);
        written.add(name + "=" + value);
        values.put(uuid, value);
        if ("command".equals(name)) {
            command(value);
        }
    }

    private static String name(UUID uuid) {
        switch ((int) ((uuid.getMostSignificantBits() >>> 32) & 0xFF)) {
            case 0xE1:
                return "ssid";
            case 0xE2:
                return "password";
            case 0xE3:
                return "network";
            case 0xE5:
                return "command";
            default:
                return uuid.toString();
        }
    }

    private String value(int last) {
        return values.get(UUID.fromString(String.format("B02077%02X-13BE-11E5-BA08-0002A5D5C51B", last)));
    }

    /** "0"/"1": join with SSID and password; "4"/"5": open network; "3": test tone; "6": released. */
    private void command(String command) {
        switch (command) {
            case "0":
            case "1":
            case "4":
            case "5": {
                notify('4');
                if (!ssid.equals(value(0xE1))) {
                    notify('6');
                } else if (command.equals("0") || command.equals("1") ? !password.equals(value(0xE2)) : !password.isEmpty()) {
                    notify('3');
                } else if (reachesNetwork) {
                    notify('5');
                    post(() -> {
                        try {
                            speaker.setRegistered(false);
                            set.add(speaker);
                        } catch (IOException e) {
                            throw new AssertionError(e);
                        }
                        notify('2');
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    private void notify(char state) {
        post(() -> {
            notification.setValue(new byte[] {(byte) state, 0, 0, 0, 0});
            app.onCharacteristicChanged(gatt, notification);
        });
    }
}
