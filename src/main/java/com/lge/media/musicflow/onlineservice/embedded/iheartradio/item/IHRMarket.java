/*
 * Market record whose constructor sets all twelve string fields to empty, so each of them reads as
 * empty rather than null after construction.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRMarket extends IHRItem {
    public String city;
    public String countryAbbreviation;
    public String countryId;
    public String countryName;
    /**
     * Coordinates, ids and stationCount are all kept as strings, so numeric use such as distance
     * math or comparing counts needs parsing first.
     */
    public String loc_lat;
    public String loc_lon;
    public String marketId;
    public String name;
    public String stateAbbreviation;
    public String stateId;
    public String stateName;
    public String stationCount;

    public IHRMarket() {
        this.name = "";
        this.marketId = "";
        this.loc_lat = "";
        this.loc_lon = "";
        this.stationCount = "";
        this.stateAbbreviation = "";
        this.stateId = "";
        this.stateName = "";
        this.city = "";
        this.countryName = "";
        this.countryId = "";
        this.countryAbbreviation = "";
    }
}
