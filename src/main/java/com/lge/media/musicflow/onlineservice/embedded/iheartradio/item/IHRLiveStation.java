/*
 * Live station record combining plain strings and numbers with nested IHRFeed, IHRStream,
 * IHRSocial, IHRAdswizz and IHRAdswizzZone objects and with lists of genres and markets. The
 * constructor sets every string to empty and every number to zero, but leaves every nested object
 * and list null, so readers have to null-check them before use.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class IHRLiveStation extends IHRItem {
    public String band;
    public String callLetters;
    public String countries;
    public int cume;
    public String description;
    public String esid;
    /**
     * Despite the plural name, feeds holds a single IHRFeed, not a list.
     */
    public IHRFeed feeds;
    public String format;
    public ArrayList<IHRGenre> genres;
    public int id;
    public boolean isActive;
    public String logo;
    public ArrayList<IHRMarketSimple> markets;
    public String modified;
    public String name;
    public String provider;
    public int score;
    public String responseType;
    public String rds;
    /**
     * streams is one IHRStream object that carries four separate stream strings.
     */
    public IHRStream streams;
    public String freq;
    public IHRSocial social;
    public IHRAdswizz adswizz;
    public IHRAdswizzZone adswizzZones;
    public String website;

    public IHRLiveStation() {
        this.id = 0;
        this.name = "";
        this.score = 0;
        this.responseType = "";
        this.description = "";
        this.band = "";
        this.callLetters = "";
        this.logo = "";
        this.freq = "";
        this.cume = 0;
        this.countries = "";
        this.streams = null;
        this.isActive = false;
        this.modified = "";
        this.markets = null;
        this.genres = null;
        this.esid = "";
        this.feeds = null;
        this.format = "";
        this.provider = "";
        this.rds = "";
        this.website = "";
        this.social = null;
        this.adswizz = null;
        this.adswizzZones = null;
    }
}
