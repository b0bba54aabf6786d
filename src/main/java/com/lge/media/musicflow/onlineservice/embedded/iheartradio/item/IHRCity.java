/*
 * City record whose constructor sets the four strings to empty and leaves state null, so code
 * reading state has to check for null first.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRCity extends IHRItem {
    public String abbreviation;
    public IHRState state;
    public String id;
    public String name;
    public String stationCount;

    public IHRCity() {
        this.id = "";
        this.name = "";
        this.abbreviation = "";
        this.stationCount = "";
        this.state = null;
    }
}
