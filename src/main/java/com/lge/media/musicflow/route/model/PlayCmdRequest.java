package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Playback control of the speaker. The option value goes with REPEAT, SHUFFLE and the skips:
 * the repeat mode ordinal (NONE 0, ONE 1, ALL 2) or the shuffle state (0 off, 1 on).
 */
public class PlayCmdRequest extends MultiroomRequest<PlayCmdRequest.Data> {

    public enum PlayCtrl {
        PLAY, PAUSE, STOP, NEXT_SKIP, PREV_SKIP, REPEAT, SHUFFLE
    }

    class Data {
        PlayCtrl ctrl;
        int value;
    }

    public PlayCmdRequest(PlayCtrl ctrl) {
        this(ctrl, 0);
    }

    public PlayCmdRequest(PlayCtrl ctrl, int value) {
        super(RouteMessageType.PLAY_CMD.toString());
        data = new Data();

        data.ctrl = ctrl;
        data.value = value;
    }
}
