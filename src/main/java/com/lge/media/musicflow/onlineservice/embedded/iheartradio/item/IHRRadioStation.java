/*
 * Radio station record with no constructor; radioStationID is a String, and tracks is a typed
 * IHRTrack array that stays null until assigned.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public final class IHRRadioStation extends IHRItem {
    public String artistName;
    public boolean artistRadio;
    public int artistSeed;
    public boolean favorite;
    public int lastPlayedDate;
    public int playCount;
    public String radioStationID;
    public String radioStationName;
    public int registeredDate;
    public String stationType;
    public int trackSeed;
    public IHRTrack[] tracks;
    public int variety;
}
