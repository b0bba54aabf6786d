/*
 * Talk station record with no constructor, mixing int episode thumb arrays and typed show thumb
 * arrays with untyped Object fields, all starting null, zero or false.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public final class IHRTalkStation extends IHRItem {
    public Object[] addedShows;
    public Object addedShowsFullList;
    public Object buttonid;
    public Object episodes;
    public boolean favorite;
    public int lastPlayedDate;
    public String name;
    public int playCount;
    public int profileId;
    public int registeredDate;
    public Object[] removedShows;
    public Object removedShowsFullList;
    public int seedShow;
    public Object seedTheme;
    public String talkStationId;
    public int[] thumbDownEpisodes;
    public ThumbUpDownShow[] thumbDownShows;
    public int[] thumbUpEpisodes;
    public ThumbUpDownShow[] thumbUpShows;

    /**
     * Pairs a showId with a count; unlike the outer class it does not implement Serializable, so
     * serializing a talk station requires thumbUpShows and thumbDownShows to be null or to hold
     * only null entries.
     */
    public static final class ThumbUpDownShow {
        public int count;
        public int showId;
    }
}
