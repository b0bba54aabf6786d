package com.lge.media.musicflow.onlineservice.embedded.rhapsody.item;

import java.io.Serializable;

/**
 * A Rhapsody playlist (Gson field names = JSON keys).
 */
public class RhapsodyPlayList implements Serializable {
    private static final long serialVersionUID = 1L;

    public String playlistId;
    public String name;
}
