/*
 * State record with four strings that start empty and a countries field that holds one IHRCountry
 * and starts null.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRState extends IHRItem {
    public String abbreviation;
    public IHRCountry countries;
    public String id;
    public String name;
    public String stationCount;

    public IHRState() {
        this.id = "";
        this.name = "";
        this.abbreviation = "";
        this.stationCount = "";
        this.countries = null;
    }
}
