/*
 * Turns system broadcasts into playback commands. onReceive maps audio becoming noisy, media
 * button key-downs and the app's own action strings onto one set of internal action names.
 * dispatchAction then applies them to the playback services held by MediaBaseActivity. NFC tag
 * broadcasts take a separate path that pulls a Bluetooth address from the tag and reports it to
 * SpeakerRouteFragment without dispatching anything.
 */
package com.lge.media.musicflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.lge.media.musicflow.playback.PlaybackService;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.MediaRouteService;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class MediaActionReceiver extends BroadcastReceiver {
    private static String parseMacAddress(ByteBuffer payload) {
        byte[] macBytes = new byte[6];
        // In the Bluetooth OOB payload the first two bytes hold the data length, so the device
        // address starts at offset 2; the payload needs at least 8 bytes, or get throws
        // BufferUnderflowException.
        payload.position(2);
        payload.get(macBytes);
        // The address is stored least significant byte first, so the six bytes are reversed in
        // place: 01 02 03 04 05 06 becomes 06 05 04 03 02 01 and prints as 06:05:04:03:02:01.
        for (int i = 0; i < macBytes.length / 2; i++) {
            byte swap = macBytes[i];
            int j = macBytes.length - i - 1;
            macBytes[i] = macBytes[j];
            macBytes[j] = swap;
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < macBytes.length; i++) {
            // Masking keeps the value in the range 0 to 255; without it, the byte 0xFF would
            // format as FFFFFFFF.
            int octet = macBytes[i] & 0xFF;
            mac.append(String.format("%02X", octet));
            if (i != macBytes.length - 1)
                mac.append(":");
        }
        return mac.toString();
    }

    private void dispatchAction(String action) {
        // Stop both the media route and the local playback.
        if (action.equals("com.lge.media.musicflow.action.MEDIA_STOP")) {
            // Stop reaches both the route service and the older PlaybackService, each only if it
            // exists, and does not need PlaybackService2.
            MediaRouteService mediaRouteService = MediaBaseActivity.getMediaRouteService();
            if (mediaRouteService != null) {
                mediaRouteService.stop();
            }
            PlaybackService playbackService = MediaBaseActivity.getPlaybackService();
            if (playbackService != null)
                playbackService.stop();
        } else {
            PlaybackService2 playbackService2 = MediaBaseActivity.getMediaPlayService();
            // Every other action needs PlaybackService2 and is dropped when it is absent.
            if (playbackService2 == null)
                return;

            if (action.equals("com.lge.media.musicflow.action.MEDIA_PLAY_PAUSE")) {
                if (!playbackService2.isPlaying())
                    playbackService2.resume();
                else
                    playbackService2.pause();
            } else if (action.equals("com.lge.media.musicflow.action.MEDIA_PLAY")) {
                if (!playbackService2.isPlaying())
                    playbackService2.resume();
            } else if (action.equals("com.lge.media.musicflow.action.MEDIA_PAUSE")) {
                if (playbackService2.isPlaying())
                    playbackService2.pause();
            } else if (action.equals("com.lge.media.musicflow.action.MEDIA_NEXT")) {
                // When skipNext returns false, playback is stopped instead.
                if (!playbackService2.skipNext(true))
                    playbackService2.stop();
            } else if (action.equals("com.lge.media.musicflow.action.MEDIA_PREV")) {
                playbackService2.skipPrevious();
            } else if (action.equals("com.lge.media.musicflow.action.MEDIA_CLOSE")) {
                playbackService2.shutdown();
            } else if (action.equals("com.lge.media.musicflow.action.BECOMING_NOISY")) {
                // Only a PlaybackService implementation pauses when audio becomes noisy; any other
                // PlaybackService2 keeps playing when headphones are unplugged.
                if (playbackService2 instanceof PlaybackService &&
                        playbackService2.isPlaying()) {
                    playbackService2.pause();
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            action = "com.lge.media.musicflow.action.BECOMING_NOISY";
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // A button press delivers both a down and an up event; acting on down only keeps one
            // press from firing twice.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;

            switch (event.getKeyCode()) {
                // The headset hook key toggles play and pause like the play/pause key; unmapped
                // keys return without dispatching.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    action = "com.lge.media.musicflow.action.MEDIA_PLAY_PAUSE";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = "com.lge.media.musicflow.action.MEDIA_PLAY";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = "com.lge.media.musicflow.action.MEDIA_PAUSE";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = "com.lge.media.musicflow.action.MEDIA_STOP";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = "com.lge.media.musicflow.action.MEDIA_NEXT";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = "com.lge.media.musicflow.action.MEDIA_PREV";
                    break;
                case KeyEvent.KEYCODE_MEDIA_CLOSE:
                    action = "com.lge.media.musicflow.action.MEDIA_CLOSE";
                    break;
                default:
                    return;
            }
        } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Parcelable[] nearfieldMessages;
            nearfieldMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first NDEF message is examined.
            if (nearfieldMessages == null || nearfieldMessages.length <= 0)
                return;
            NdefMessage msg = (NdefMessage) nearfieldMessages[0];

            NdefRecord[] records = msg.getRecords();

            // The first MIME record of the Bluetooth OOB type is parsed and reported, and then the
            // method returns; tags without such a record are ignored.
            for (NdefRecord record : records) {
                if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                    // The record type holds the MIME string as ASCII bytes.
                    String mime = new String(record.getType(), Charset.forName("US-ASCII"));
                    if ("application/vnd.bluetooth.ep.oob".equals(mime)) {
                        ByteBuffer payload = ByteBuffer.wrap(record.getPayload());
                        SpeakerRouteFragment.detectedNearSpeaker(parseMacAddress(payload));
                        return;
                    }
                }
            }
            return;
        } else if ("com.lge.media.musicflow.local_device_added".equals(action)) {
            // This app broadcast is received but triggers nothing.
            return;
        } else {   // Any other action is dispatched as is.
            action = intent.getAction();
        }
        dispatchAction(action);
    }
}
