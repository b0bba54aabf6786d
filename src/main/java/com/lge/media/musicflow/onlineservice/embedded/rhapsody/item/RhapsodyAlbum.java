package com.lge.media.musicflow.onlineservice.embedded.rhapsody.item;

import java.io.Serializable;

/**
 * A Rhapsody album (Gson field names = JSON keys). Passed to RhapsodyTracksActivity as a
 * Serializable extra.
 */
public class RhapsodyAlbum implements Serializable {
    private static final long serialVersionUID = 1L;

    public String albumId;
    public String name;
    public String displayName;
    public String primaryArtistDisplayName;
    public String albumArt162x162Url;
    public String releaseYear;
}
