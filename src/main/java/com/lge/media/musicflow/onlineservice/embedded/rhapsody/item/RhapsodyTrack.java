package com.lge.media.musicflow.onlineservice.embedded.rhapsody.item;

import java.io.Serializable;

/**
 * A Rhapsody track as the metadata and library methods return it (Gson field names = JSON keys).
 */
public class RhapsodyTrack implements Serializable {
    private static final long serialVersionUID = 1L;

    public String trackId;
    public String name;
    public String displayArtistName;
    public String displayAlbumName;
    public String albumId;
    public int playbackSeconds;
    public String previewURL;
    public int trackIndex;
}
