package com.lge.media.musicflow.onlineservice.embedded.rhapsody.item;

import java.io.Serializable;

/**
 * A Rhapsody artist (Gson field names = JSON keys). artistId has a 4-character prefix, e.g.
 * "Art.123".
 */
public class RhapsodyArtist implements Serializable {
    private static final long serialVersionUID = 1L;

    public String artistId;
    public String name;
}
