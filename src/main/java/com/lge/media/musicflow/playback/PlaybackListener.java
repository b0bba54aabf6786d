package com.lge.media.musicflow.playback;

import com.lge.media.musicflow.common.AudioItem;

/**
 * Playback events the service sends its clients; positions are in milliseconds.
 */
public interface PlaybackListener {
    public void onPlaybackCompleted();
    public void onPlaybackError();
    public void onSeek(long position);
    public void onBufferingChanged(int state);
    public void onMuteChanged();
    public void onContentChanged(AudioItem item, int currentIndex, long position);
}
