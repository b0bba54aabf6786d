/*
 * Track record with public fields plus a few final accessors: getters for artist and version, and
 * setters for artist, externalTrackId, title and version. Each accessor is a plain read or write
 * of its field. Because the fields are also public, direct writes bypass the setters entirely.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public final class IHRTrack extends IHRItem {
    public String album;
    public Object albumCalculatedType;
    public int albumId;
    public int albumNrOfVolumes;
    /**
     * artist and artistName are separate fields; getArtist and setArtist read and write only
     * artist.
     */
    public String artist;
    public int artistId;
    public String artistName;
    public String copyright;
    public boolean explicitLyrics;
    public String externalTrackId;
    public float familiarity;
    public float hotness;
    public String imagePath;
    public Object lastUpdated;
    public int lyricsId;
    public int popularity;
    public String previewPath;
    public Object rank;
    public RecordLabel recordLabel;
    public float score;
    public float searchScore;
    public int sortOrder;
    public boolean streamReady;
    public String title;
    public int trackDuration;
    public int trackId;
    public int trackNumber;
    public String version;
    public int volumeNumber;

    public final String getArtist() {
        return this.artist;
    }

    public final String getVersion() {
        return this.version;
    }

    public final void setArtist(String artist) {
        this.artist = artist;
    }

    public final void setExternalTrackId(String externalTrackId) {
        this.externalTrackId = externalTrackId;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setVersion(String version) {
        this.version = version;
    }


    /**
     * RecordLabel does not implement Serializable, so serializing a track, including one inside
     * IHRRadioStation.tracks, requires recordLabel to be null.
     */
    public static final class RecordLabel {
        public String recordLabel;
        public int recordLabelId;
        public String recordProvider;
        public String recordSublabel;
    }
}
