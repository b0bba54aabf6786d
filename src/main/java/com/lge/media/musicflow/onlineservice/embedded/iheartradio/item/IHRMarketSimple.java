/*
 * Compact market record with int ids, unlike IHRMarket's string ids; the constructor sets strings
 * empty, ints zero and both flags false.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public class IHRMarketSimple extends IHRItem {
    public String city;
    public int cityId;
    public String country;
    public int countryId;
    /**
     * origin and primary are independent booleans, and nothing here limits how many markets in a
     * list can be marked primary.
     */
    public boolean origin;
    public boolean primary;
    public String marketId;
    public String name;
    public int sortIndex;
    public String stateAbbreviation;
    public int stateId;

    public IHRMarketSimple() {
        this.name = "";
        this.marketId = "";
        this.sortIndex = 0;
        this.city = "";
        this.cityId = 0;
        this.stateAbbreviation = "";
        this.stateId = 0;
        this.country = "";
        this.countryId = 0;
        this.origin = false;
        this.primary = false;
    }
}
