/*
 * Describes one playlist entry exchanged with the speaker: track text and art, a play state from
 * the PLAY_STATE constants, position, duration, source, cp type, and account fields used for cp
 * type 3 items. PlaylistTransResponse turns these entries into audio items, and
 * SetAlarmPlaylistRequest fills them from audio items.
 */
package com.lge.media.musicflow.route.model;

public class PlaylistItem {

    /**
     * normal
     */
    public static final int PLAY_STATE_NORMAL       = 0;

    /**
     * pause
     */
    public static final int PLAY_STATE_PAUSE        = 1;

    /**
     * stop
     */
    public static final int PLAY_STATE_STOP         = 2;

    /**
     * full stop
     */
    public static final int PLAY_STATE_FULL_STOP    = 3;

    /**
     * buffering
     */
    public static final int PLAY_STATE_BUFFERING    = 4;

    /**
     * error
     */
    public static final int PLAY_STATE_ERROR        = 5;

    /**
     * string uri
     */
    public String             uri;

    public String             contentsType  = "";

    /**
     * album name
     */
    public String             albumtitle;

    /**
     * song title
     */
    public String             title;

    /**
     * artist name
     */
    public String             artist;

    /**
     * path of album art
     */
    public String             albumart;

    /**
     * index value
     */
    public int                idx;

    /**
     * play state, one of the PLAY_STATE_* values
     */
    public int                playing;

    /**
     * playtime
     */
    public int                position;

    /**
     * total time
     */
    public long               duration;

    /**
     * source type
     */
    public int                source;

    public String             c4aappname;

    public int                repeat;

    public boolean            shuffle;

    public boolean            inactive;

    /**
     * String object Id
     */
    public String             objID;

    /**
     * int cp type
     */
    public int                cptype;

    /**
     * Fields initialised to an empty string are non-null when an item is built in code, as
     * SetAlarmPlaylistRequest does. PlaylistTransResponse passes logon through actionId into
     * TrackIdItem.
     */
    public String             logon         = "";

    public String             password      = "";

    public String             cobrandId     = "";

    /**
     * PlaylistTransResponse uses this as the item id whenever objID is null or empty.
     */
    public String             trackId       = "";

    public String             clientType    = "";

    public String             actionId      = "";

    public String             exception     = "";

    public boolean            playConfirm   = false;

    public String             accessToken   = "";

    public String             refreshToken  = "";

}
