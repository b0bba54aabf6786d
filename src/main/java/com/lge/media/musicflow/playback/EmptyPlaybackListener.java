package com.lge.media.musicflow.playback;

import com.lge.media.musicflow.common.AudioItem;

/**
 * No-op listener; subclasses override only the callbacks they need.
 */
public class EmptyPlaybackListener implements PlaybackListener {

    @Override
    public void onPlayRequested() {}

    @Override
    public void onPauseRequested() {}

    @Override
    public void onVolumeChanged(int volume) {}

    @Override
    public void onSeekRequested(long ms) {}

    @Override
    public void onPlayItemRequested(AudioItem item, int trackIndex, long playMs) {}
}
