/*
 * Live radio station record with no constructor, so fields start null, zero or false;
 * thumbsUpTracks, thumbsDownTracks, tracks and buttonid are untyped Object values, and any of them
 * must hold Serializable content for the record to serialize.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public final class IHRLiveRadioStation extends IHRItem {
    public Object buttonid;
    public boolean favorite;
    public int lastModifiedDate;
    public int liveRadioStationID;
    public String liveRadioStationName;
    public int playCount;
    public int registeredDate;
    public Object[] thumbsDownTracks;
    public Object[] thumbsUpTracks;
    public Object tracks;
}
