/*
 * Lists playback states with a numeric code and the mini-player icon to show; PLAY maps to the
 * pause icon and the other three to the play icon.
 */
package com.lge.media.musicflow.speaker;

import com.lge.media.musicflow.R;

/**
 * Playback states with their mini player icons.
 */
public enum PlaybackState {

    PLAY(0, R.drawable.ic_global_mini_player_pause),
    PAUSE(1, R.drawable.ic_global_mini_player_play),
    STOP(2, R.drawable.ic_global_mini_player_play),
    FULL_STOP(3, R.drawable.ic_global_mini_player_play);

    public int code;
    public int iconRes;

    PlaybackState(int code, int iconRes) {
        this.code = code;
        this.iconRes = iconRes;
    }
}
