/*
 * Country record whose four string fields, stationCount included, start empty; stationCount is
 * text, so any arithmetic on it needs parsing first.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRCountry extends IHRItem {
    public String abbreviation;
    public String id;
    public String name;
    public String stationCount;

    public IHRCountry() {
        this.id = "";
        this.name = "";
        this.abbreviation = "";
        this.stationCount = "";
    }
}
