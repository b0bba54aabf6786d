/*
 * Publishes the playback state and the current track's metadata to the lock screen through a
 * RemoteControlClient, whose media-button intents go to MediaActionReceiver. The constructor
 * builds the client once. attach takes audio focus and registers the receiver and the client;
 * detach unregisters both. The attached flag turns repeated calls to either method into no-ops.
 * updateItem replaces all metadata and then pushes the state, while updateState changes only the
 * state and position.
 */
package com.lge.media.musicflow.lockscreen;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import com.lge.media.musicflow.MediaActionReceiver;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playback.PlaybackService2;

/**
 * Lock screen transport controls for API 14 to 20, through a RemoteControlClient. Playback states
 * are PlaybackStateCompat values, which equal the RemoteControlClient PLAYSTATE_ values.
 */
public class LockScreenController {
    private final AudioManager audioManager;
    private final ComponentName receiver;
    private final RemoteControlClient remoteControlClient;
    private boolean attached = false;

    public LockScreenController(PlaybackService2 service) {
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        receiver = new ComponentName(service, MediaActionReceiver.class);
        // The intent names the receiver component explicitly, so lock screen button presses are
        // delivered to MediaActionReceiver.
        final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver);
        remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(service, 0, intent, 0));
        // These flags decide which transport buttons the lock screen offers: play, pause,
        // play/pause, next, previous and stop.
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
    }

    public void attach(PlaybackService2 service) {
        if (!attached) {
            // The service itself is passed as the audio focus change listener.
            audioManager.requestAudioFocus(service, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            audioManager.registerMediaButtonEventReceiver(receiver);
            audioManager.registerRemoteControlClient(remoteControlClient);
            attached = true;
        }
    }

    public void detach() {
        if (attached) {
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            audioManager.unregisterMediaButtonEventReceiver(receiver);
            attached = false;
        }
    }

    public void updateState(int playbackState, long position) {
        // A speed of 1.0 marks normal-rate playback from the given position.
        remoteControlClient.setPlaybackState(playbackState, position, 1.0f);
    }

    public void updateItem(AudioItem item, int playbackState, long position) {
        // Passing true clears earlier metadata, so a null item leaves the lock screen without a
        // title, artist, album or duration.
        final RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
        if (item != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.getTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, item.getArtist())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, item.getAlbum())
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, item.getDuration());
        }
        editor.apply();
        // The state is pushed after apply, so the new metadata and position reach the lock screen
        // together.
        updateState(playbackState, position);
    }
}
