package com.lge.media.musicflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import speaker.Speaker;
import speaker.Speakers;

/**
 * The NFC tap: the phone touches a speaker's NFC tag (a Bluetooth out-of-band record with the speaker's
 * Bluetooth address) while the app is in front, and the app switches to that speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaActionReceiverNfcTest {
    private Speakers speakers;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void tappingASpeakersTagSelectsThatSpeaker() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        speakers = Speakers.start(2);
        Speaker tapped = speakers.get(1);
        SpeakerUser.start(speakers);

        // what the system does with a tag read while the app asks for it: it fills in and sends the
        // app's pending intent
        PendingIntent foreground = PendingIntent.getBroadcast(app, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .setComponent(new ComponentName(app, MediaActionReceiver.class)), PendingIntent.FLAG_NO_CREATE);
        foreground.send(app, 0, new Intent().putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(bluetoothOob(tapped.btMac))}));
        InetSocketAddress speaker = new InetSocketAddress(tapped.address, 9741);
        SpeakerUser.waitFor(() -> speaker.equals(MediaBaseActivity.getMediaRouteService().getCurrentSocketAddress()));
    }

    /** A Bluetooth OOB record: 2 bytes of length, then the address, least significant byte first. */
    private static NdefRecord bluetoothOob(String mac) {
        ByteBuffer payload = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 8);
        String[] octets = mac.split(":");
        for (int i = octets.length - 1; i >= 0; i--) {
            payload.put((byte) Integer.parseInt(octets[i], 16));
        }
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/vnd.bluetooth.ep.oob".getBytes(StandardCharsets.US_ASCII),
                new byte[0], payload.array());
    }
}
