/*
 * Checks that seamless play hands local playback to a speaker when its BLE advertisement is heard.
 * The test declares Bluetooth LE, enables the adapter, grants permissions and turns the seamless
 * preference on. It then starts playback on the phone itself and feeds scan results for the second
 * speaker into every callback the app registered with the shadow scanner. It passes once that
 * speaker plays, the phone's player has stopped, and the app's current route carries the speaker's
 * address.
 */
package com.lge.media.musicflow.route.bleseamless;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.tracks.AlbumTracksActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import speaker.Speaker;
import speaker.Speakers;

/**
 * With seamless play on, music playing on the phone moves to the speaker whose BLE advertisement
 * comes in strongest (Robolectric's Bluetooth LE scanner stands in for the radio).
 */
@RunWith(RobolectricTestRunner.class)
// the player blurs its art: bitmaps with pixels, as on a phone
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BleSeamlessClientTest {
    private Speakers speakers;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void playbackFollowsTheNearSpeaker() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The BLE feature and the enabled adapter are set before the app starts, so it can find a
        // scanner to use.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Written before any activity is built, so the setting is already stored when the app
        // first looks for it.
        app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE).edit().putBoolean("seamless_play.enabled", true).commit();
        speakers = Speakers.start(2);
        Speaker near = speakers.get(1);
        Device.joinHomeWifi();
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start());
        SpeakerUser.waitFor(() -> MediaRouteService.getDevices().size() == 2);
        RecyclerView albums = library.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> LibraryUser.find(albums, "Nocturnes") != null);
        LibraryUser.click(albums, "Nocturnes");
        AlbumTracksActivity album = (AlbumTracksActivity) LibraryUser.startNext(library);
        RecyclerView tracks = album.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> LibraryUser.find(tracks, "Evening Tide") != null);
        LibraryUser.click(tracks, "Evening Tide");
        LibraryUser.idle();
        // Choosing This phone starts playback locally, so any later move to the speaker comes from
        // the scan results alone.
        SpeakerUser.tapRow(((DialogFragment) album.getSupportFragmentManager().findFragmentByTag("select_speaker_dialog"))
                .getDialog().getWindow().getDecorView(), "This phone");
        SpeakerUser.waitFor(() -> MediaBaseActivity.getPlaybackService().isPlaying());

        ShadowBluetoothLeScanner radio = shadowOf(adapter.getBluetoothLeScanner());
        // Results delivered before the app registers a scan callback would reach no one, so the
        // test waits for at least one.
        SpeakerUser.waitFor(() -> !radio.getScanCallbacks().isEmpty());
        BluetoothDevice speakerRadio = adapter.getRemoteDevice(near.btMac);
        // The remote device carries the speaker's Bluetooth address and the same name the
        // advertisement carries.
        shadowOf(speakerRadio).setName(near.btName);
        ScanRecord advertisement = ScanRecord.parseFromBytes(advertisement(near.btName));
        // the speaker advertises, close by, while the phone scans
        for (int i = 0; i < 20 && near.received("LOCAL_PLAY_URL").isEmpty(); i++) {
            for (ScanCallback scan : radio.getScanCallbacks()) {
                // The -40 is passed as the rssi argument: the signal strength the app sees for
                // this speaker.
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(speakerRadio, advertisement, -40, System.nanoTime()));
            }
            // About 700 ms pass between rounds. With at most 20 rounds that is roughly 14 seconds,
            // and the outer loop stops early once the speaker has been sent a stream URL.
            SpeakerUser.look();
        }
        // Both halves must hold: the speaker plays, and the phone's own player no longer does.
        SpeakerUser.waitFor(() -> near.getPlayState() == Speaker.PLAYING && !MediaBaseActivity.getPlaybackService().isPlaying());
        assertEquals(near.address, MediaBaseActivity.getMediaRouteService().getCurrentRoute().getAddress());
    }

    /** A BLE advertisement: the flags, then the complete local name. */
    private static byte[] advertisement(String name) {
        byte[] text = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Layout: length byte 2, type 0x01 and one flags byte; then a length byte that counts the
        // type byte plus the name, type 0x09, and the UTF-8 name. For example, a 9-byte name gives
        // 5 + 9 = 14 bytes, with name length byte 10.
        return java.nio.ByteBuffer.allocate(5 + text.length).put(new byte[] {2, 0x01, 0x06}).put((byte) (text.length + 1))
                .put((byte) 0x09).put(text).array();
    }
}
