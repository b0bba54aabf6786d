package com.lge.media.musicflow.onlineservice.embedded.rhapsody.item;

/**
 * A programmed radio station of a genre ("stations" list).
 */
public class RhapsodyStation {
    public String stationId;
    public String name;
    public String description;
    public String mediumImageUrl;
    public String largeImageUrl;
}
