package com.lge.media.musicflow.playback;

import com.lge.media.musicflow.common.AudioItem;

/**
 * Playback commands; seek and play positions are in milliseconds.
 */
public interface PlaybackListener {
    public void onPlayRequested();
    public void onPauseRequested();
    public void onSeekRequested(long ms);
    public void onVolumeChanged(int volume);
    public void onPlayItemRequested(AudioItem item, int trackIndex, long playMs);
}
