/*
 * Plays the queue shared through PlaybackService2 (playlist, currentIndex, position) with one
 * MediaPlayer and publishes each state change as a MediaItemStatus. play resolves the current item
 * to a UPnP URL or a data URI and prepares it asynchronously; the prepared callback then starts,
 * seeks and reports the track. The prepared flag gates every call that needs a ready player: only
 * that callback sets it, and stop, errors, a new track and destruction clear it. Completion
 * advances with skipNext, audio focus changes pause and resume playback, and onDestroy releases
 * the player and any effects.
 */
package com.lge.media.musicflow.playback;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaItemStatus;
import android.util.Log;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.util.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public final class PlaybackService extends PlaybackService2 {
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next stop, error, new-track reset or destroy.
     */
    private boolean prepared;
    /**
     * When set before initPlayer runs, audio effects are attached to the new player's session.
     */
    private boolean effectsEnabled;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb presetReverb;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnErrorListener errorListener;
    /**
     * Set only when a transient focus loss paused active playback, so a later focus gain knows to
     * resume.
     */
    private boolean pausedByFocusLoss;


    public PlaybackService() {
        this.mediaPlayer = null;
        this.prepared = false;
        this.effectsEnabled = false;
        this.equalizer = null;
        this.bassBoost = null;
        this.virtualizer = null;
        this.presetReverb = null;
        this.completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                // Completion of an unprepared player, as after an error, does nothing. Otherwise
                // the queue advances, and playback stops when skipNext reports no next track.
                if (PlaybackService.this.prepared && !PlaybackService.this.skipNext(false)) {
                    PlaybackService.this.stop();
                }
            }
        };
        this.seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(final MediaPlayer mediaPlayer) {
                // Status 0 rereads the position and playing state, so listeners see the new
                // position after a seek.
                PlaybackService.this.updateStatus(0);
            }
        };
        this.infoListener = new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
                return false;
            }
        };
        this.errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                // Builds a log line such as "MediaPlayer Error: Server died(I/O error)". An extra
                // with no case leaves the parentheses empty, giving "MediaPlayer Error:
                // Unknown()".
                String prefix = "MediaPlayer Error: ";
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    prefix = prefix + "Server died";
                } else {
                    prefix += "Unknown";
                }
                final StringBuilder sb = new StringBuilder();
                sb.append(prefix);
                sb.append("(");
                String message = sb.toString();
                switch (extra) {
                    default: {
                        // MEDIA_ERROR_TIMED_OUT has no case label of its own, so it is matched
                        // inside the default branch.
                        if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                            message += "Timed out error";
                            break;
                        }
                        break;
                    }
                    case MediaPlayer.MEDIA_ERROR_MALFORMED: {
                        message += "Malformed error";
                        break;
                    }
                    case MediaPlayer.MEDIA_ERROR_IO: {
                        message += "I/O error";
                        break;
                    }
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
                        message += "Unsupported error";
                        break;
                    }
                }
                Log.e("Playback", message + ")");
                int messageId;
                // The toast text depends on whether the current source type is an online content
                // provider.
                if (PlaybackService2.getSourceType().isCpOnline()) {
                    messageId = R.string.cp_playback_error;
                } else {
                    messageId = R.string.media_playback_error;
                }
                Toast.makeText(PlaybackService.this.getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
                // Cleared before returning false. MediaPlayer then calls the completion listener,
                // which sees prepared as false and does not skip ahead.
                PlaybackService.this.prepared = false;
                return false;
            }
        };
        this.pausedByFocusLoss = false;
    }

    /**
     * Creates the player and wires all its listeners; called from onCreate, and from play when the
     * player is null.
     */
    private void initPlayer() {
        (this.mediaPlayer = new MediaPlayer()).setWakeMode(this, 1);
        this.mediaPlayer.setOnCompletionListener(this.completionListener);
        this.mediaPlayer.setOnSeekCompleteListener(this.seekCompleteListener);
        this.mediaPlayer.setOnInfoListener(this.infoListener);
        this.mediaPlayer.setOnErrorListener(this.errorListener);
        // Effects are bound to this player's audio session, so each new player needs new effects.
        // A constructor failure is caught and leaves the effects after it unassigned; onDestroy
        // null-checks all of them.
        if (this.effectsEnabled) {
            final int audioSessionId = this.mediaPlayer.getAudioSessionId();
            try {
                this.equalizer = new Equalizer(0, audioSessionId);
                // The equalizer is always created here but enabled only when the stored preference
                // is on.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("playback_service_equalizer_on_off", false)) {
                    this.equalizer.setEnabled(true);
                }
                this.bassBoost = new BassBoost(0, audioSessionId);
                this.virtualizer = new Virtualizer(0, audioSessionId);
                this.presetReverb = new PresetReverb(0, audioSessionId);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    // Status 0 means "derive playing (1) or paused (2) from the player".
    private boolean updateStatus(int status) {
        // Without a prepared player, the status is published as given with duration and position
        // 0, so a status of 0 stays 0.
        long duration = 0L;
        long contentPosition = 0L;
        if (this.mediaPlayer != null && this.prepared) {
            try {
                duration = this.mediaPlayer.getDuration();
                contentPosition = this.mediaPlayer.getCurrentPosition();
                if (status == 0) {
                    if (this.isPlaying()) {
                        status = 1;
                    } else {
                        status = 2;
                    }
                }
            } catch (IllegalStateException ex) {
                // A player in an invalid state is reported as status 4, the same value that stop
                // publishes.
                status = 4;
            }
        }
        this.publishStatus(new MediaItemStatus.Builder(status)
                .setContentDuration(duration)
                .setContentPosition(contentPosition)
                .build());
        // A prepared, playing player under refreshStatus publishes 1 and returns true; a paused
        // one publishes 2 and returns false.
        return status == 1;
    }

    /**
     * Stops playback and then the service itself; shutdown routes here.
     */
    public void stopService() {
        this.stop();
        this.stopSelf();
    }

    @Override
    public void play(final int index, final long startPosition) {
        // An index outside the playlist is ignored without any message.
        if (index >= 0 && index < PlaybackService.playlist.size()) {
            if (this.mediaPlayer == null) {
                this.initPlayer();
            }
            // currentIndex moves before audio focus is requested, so it points at the new index
            // even when the item is null or focus is refused and play returns silently.
            PlaybackService.currentIndex = index;
            final AudioItem item = PlaybackService2.getCurrentTrack();
            final int requestAudioFocus = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (item == null || requestAudioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return;
            }
            final InetAddress address = DeviceUtils.findWlanAddress();
            String source = null;
            // Items whose URL yields an id play through a UPnP URL built from this device's WLAN
            // address; all others use their data URI.
            if (item.parseIdFromUrl(null) != -1L) {
                source = item.resolveUpnpUrl(address);
            } else {
                final Uri uri = item.getDataUri();
                if (uri != null) {
                    source = uri.toString();
                }
            }
            // Accepted sources start with http, which includes https, or name an existing file;
            // anything else is logged and ends in the error toast.
            if (source != null && (source.startsWith("http") || new File(source).exists())) {
                try {
                    // Cleared before reset, so seek and the listeners treat the player as
                    // unprepared until the new onPrepared.
                    this.prepared = false;
                    this.mediaPlayer.reset();
                    this.mediaPlayer.setDataSource(source);
                    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mediaPlayer) {
                            PlaybackService.this.prepared = true;
                            PlaybackService.this.mediaPlayer.start();
                            // The seek follows start, so a resumed track continues from its stored
                            // position.
                            PlaybackService.this.mediaPlayer.seekTo((int) startPosition);
                            PlaybackService2.setCurrentTrack(item);
                            PlaybackService.this.onTrackPrepared(item, startPosition);
                            PlaybackService.this.refreshStatus();
                        }
                    });
                    // Preparation is asynchronous and the callback above starts playback; a
                    // successful setup returns here without a toast.
                    this.mediaPlayer.prepareAsync();
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                Log.e("Playback", "MediaPlayer Error: File not found");
            }
            // Reached after an IOException from setDataSource, or when the source is missing or
            // unusable.
            Toast.makeText(this.getApplicationContext(), R.string.media_playback_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onTrackPrepared(final AudioItem audioItem, final long startPosition) {
        super.onTrackPrepared(audioItem, startPosition);
        // Every prepared or resumed track acquires the wake lock, and stop releases it.
        this.acquireWakeLock();
    }

    @Override
    public void enqueue(final List<AudioItem> list) {
        this.enqueue(list, true);
    }

    @Override
    public boolean pause() {
        // Stops progress updates and publishes status 2 along with the paused position.
        this.mediaPlayer.pause();
        this.stopProgressUpdates();
        this.updateStatus(2);
        return true;
    }

    @Override
    public boolean seek(final long newPosition) {
        // Before preparation only the stored position changes, and resume then plays from it.
        // seek(30000) while unprepared makes resume play the current item from 30 s.
        if (this.prepared) {
            this.mediaPlayer.seekTo((int) newPosition);
        }
        PlaybackService.position = newPosition;
        return true;
    }

    @Override
    public void playFrom(final int index, final long startPosition) {
        this.play(index, startPosition);
    }

    @Override
    public boolean isPaused() {
        // Paused means prepared but not playing, so a stopped or failed player never counts as
        // paused.
        return !this.isPlaying() && this.prepared;
    }

    @Override
    public void removeAt(final int index) {
        // Removing the playing item stops playback first; the superclass then edits the queue.
        if (index == PlaybackService.currentIndex) {
            this.stop();
        }
        super.removeAt(index);
    }

    @Override
    public boolean resume() {
        // A paused player continues where it stopped. Otherwise the current item is played again
        // from the stored position and false is returned.
        if (this.isPaused()) {
            this.mediaPlayer.start();
            // Reporting the track again acquires the wake lock and passes the stored position
            // before the status is refreshed.
            this.onTrackPrepared(PlaybackService2.getPlayingTrack(), PlaybackService.position);
            this.refreshStatus();
            return true;
        }
        this.play(PlaybackService.currentIndex, PlaybackService.position);
        return false;
    }

    @Override
    public void stop() {
        this.stopProgressUpdates();
        // A prepared player is rewound and stopped. An unprepared one, possibly mid-preparation,
        // is reset instead, which drops a pending prepareAsync.
        if (this.prepared) {
            this.mediaPlayer.seekTo(0);
            this.mediaPlayer.stop();
            this.prepared = false;
        } else if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
        }
        // prepared is false by now, so status 4 is published with duration and position 0.
        this.updateStatus(4);
        this.audioManager.abandonAudioFocus(this);
        this.releaseWakeLock();
        // Passing true also removes the foreground notification.
        this.stopForeground(true);
    }

    @Override
    public void removeItems(final List<Integer> list) {
        // currentIndex is boxed, so contains compares index values rather than list positions.
        if (list.contains(currentIndex)) {
            this.stop();
        }
        super.removeItems(list);
    }

    @Override
    public void shutdown() {
        this.stopService();
    }

    @Override
    public void refreshStatus() {
        this.updateStatus(0);
        // Only active playback triggers notifyPlaybackChanged; a paused or stopped state is
        // published without it.
        if (this.isPlaying()) {
            this.notifyPlaybackChanged();
        }
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        if (this.mediaPlayer != null) {
            try {
                playing = this.mediaPlayer.isPlaying();
            } catch (IllegalStateException ex) {
                // a player in an invalid state counts as not playing
            }
        }
        return playing;
    }


    @Override
    public void onAudioFocusChange(final int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                // Remembered only when something was playing, so a transient loss during a pause
                // does not lead to a resume.
                this.pausedByFocusLoss = this.isPlaying();
                if (this.pausedByFocusLoss) {
                    this.pause();
                }
                return;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                // A permanent loss pauses without setting the flag, so regaining focus later does
                // not resume.
                if (this.isPlaying()) {
                    this.pause();
                }
                return;
            }
            // 1 is AUDIOFOCUS_GAIN, which also ends a transient loss; it resumes playback paused by
            // that loss. All other changes are ignored.
            case AudioManager.AUDIOFOCUS_GAIN: {
                if (!this.isPlaying() && this.pausedByFocusLoss) {
                    this.resume();
                }
                // Cleared on every gain, so one transient loss resumes playback at most once.
                this.pausedByFocusLoss = false;
                return;
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The player exists from service creation, and play recreates it only if it is null.
        this.initPlayer();
    }


    @Override
    public void onDestroy() {
        // The player and each effect are released separately. The null checks cover effects that
        // were never created, as when effects are off or their creation failed.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.equalizer != null) {
            this.equalizer.release();
            this.equalizer = null;
        }
        if (this.bassBoost != null) {
            this.bassBoost.release();
            this.bassBoost = null;
        }
        if (this.virtualizer != null) {
            this.virtualizer.release();
            this.virtualizer = null;
        }
        if (this.presetReverb != null) {
            this.presetReverb.release();
            this.presetReverb = null;
        }
        this.prepared = false;
        super.onDestroy();
    }
}
