/*
 * No-op PlaybackListener in which every callback has an empty body, so a subclass can override
 * only the events it cares about and ignore the rest.
 */
package com.lge.media.musicflow.playback;

import com.lge.media.musicflow.common.AudioItem;

public class EmptyPlaybackListener implements PlaybackListener {

    @Override
    public void onPlaybackCompleted() {}

    @Override
    public void onPlaybackError() {}

    @Override
    public void onSeek(long position) {}

    @Override
    public void onBufferingChanged(int state) {}

    @Override
    public void onMuteChanged() {}

    @Override
    public void onContentChanged(AudioItem item, int currentIndex, long position) {}
}
