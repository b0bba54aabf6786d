package com.lge.media.musicflow.common;

/**
 * Columns of the music-server list: one row per UPnP media server found on the network.
 */
public class Server {
    public static final String[] PROJECTION = new String[]{
            "_id",
            "title",
            "album_art",
            "manufacturer",
            "udn"
    };
}
