/*
 * Live station genre record; rank is a String, while count and id are ints.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRLiveStationGenre extends IHRItem {
    public int count;
    public int id;
    public String name;
    public String rank;

    public IHRLiveStationGenre() {
    }
}
