/*
 * Reads the speaker's play-time payload: the track index, the duration and position scaled by
 * 1000, and the playing code mapped to playing and buffering flags through PlaylistItem's
 * PLAY_STATE constants.
 */
package com.lge.media.musicflow.route.model;

public class PlayTimeResponse extends MultiroomResponse<PlayTimeResponse.Data> {

    /**
     * A wire duration of 215 comes back as 215000.
     */
    public long getDuration() {
        return data.duration * 1000L;
    }

    public int getIndex() {
        return data.idx;
    }

    public long getPosition() {
        return data.position * 1000;
    }

    public boolean isPlaying() {
        // A buffering track also counts as playing.
        return data.playing == PlaylistItem.PLAY_STATE_NORMAL || data.playing == PlaylistItem.PLAY_STATE_BUFFERING;
    }

    public boolean isBuffering() {
        return data.playing == PlaylistItem.PLAY_STATE_BUFFERING;
    }

    public class Data {
        
        public int idx;

        public long duration;

        public int position;

        public int playing;

    }

}
