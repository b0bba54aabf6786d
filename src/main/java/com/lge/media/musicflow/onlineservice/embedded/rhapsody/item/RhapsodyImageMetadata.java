package com.lge.media.musicflow.onlineservice.embedded.rhapsody.item;

/**
 * One image of an album or artist image reply ({"imageMetadata":[{"url":...}]}).
 */
public class RhapsodyImageMetadata {
    public String url;

    public RhapsodyImageMetadata() {
    }
}
