/*
 * Checks how EzSetupGatt cuts a string written to a characteristic into frames. A fake BleSpeaker
 * advertises, the client connects to its Bluetooth address, four strings are written, and the
 * speaker's log of joined values and of chunk header bytes is compared. By the header rule, a
 * 4-byte or 18-byte value fits one chunk (total 1, index 0, header 0x10), while 19 or 36 bytes
 * take two chunks (headers 0x20 and then 0x21).
 */
package com.lge.media.musicflow.setup.ezsetup2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.lge.media.musicflow.setup.BleSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

import speaker.Speaker;

/** The setup protocol's write framing: chunks of a header byte (total << 4 | index) and up to 18 bytes. */
@RunWith(RobolectricTestRunner.class)
public class EzSetupGattTest {
    @Test
    public void writesAreCutIntoChunksTheSpeakerCanJoin() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The fake speaker is given the home SSID and password; ble.speaker.btMac is the address
        // the client connects to.
        BleSpeaker ble = new BleSpeaker(null,
                new Speaker(InetAddress.getByName("127.0.0.2"), "Music Flow", "NP8540", 1, false), "Home", "secret");
        ble.advertise();
        EzSetupGatt gatt = new EzSetupGatt(RuntimeEnvironment.getApplication(), ble.speaker.btMac, new Quiet());
        gatt.connect();
        // Two seconds of main-looper time let the connection come up before any write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The lengths sit around the 18-byte chunk: 18 fills one chunk exactly, 19 spills one byte
        // into a second, and 36 fills two.
        String eighteen = "Home-network-18chr";
        String nineteen = "Home-network-19char";
        String thirtySix = eighteen + eighteen;
        gatt.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.ssidCharacteristic, "Home");
        gatt.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.ssidCharacteristic, eighteen);
        gatt.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.ssidCharacteristic, nineteen);
        gatt.writeString(EzSetupUuids.serviceUuid, EzSetupUuids.passwordCharacteristic, thirtySix);
        // The writes are issued back to back; the looper then runs for five seconds so every one
        // of them reaches the speaker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(Arrays.asList("ssid=Home", "ssid=" + eighteen, "ssid=" + nineteen, "password=" + thirtySix),
                ble.written);
        assertEquals(Arrays.asList(0x10, 0x10, 0x20, 0x21, 0x20, 0x21), ble.headers);
    }

    /**
     * Ignores every callback; the test reads its results only from the speaker side.
     */
    private static final class Quiet implements EzSetupGatt.Listener {
        @Override
        public void onConnectionChanged(EzSetupGatt client, boolean success) {
        }

        @Override
        public void onConnected(EzSetupGatt client) {
        }

        @Override
        public void onDisconnected(EzSetupGatt client) {
        }

        @Override
        public void onCharacteristicRead(EzSetupGatt client, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicWrite(EzSetupGatt client, BluetoothGattCharacteristic characteristic, boolean success) {
        }

        @Override
        public void onMessageReceived(EzSetupGatt client, BluetoothGattCharacteristic characteristic, String message,
                boolean success) {
        }
    }
}
