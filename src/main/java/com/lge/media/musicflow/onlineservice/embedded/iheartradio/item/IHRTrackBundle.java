/*
 * Track bundle record with no constructor; many fields are untyped Object, so fields start null,
 * zero or false.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public final class IHRTrackBundle extends IHRItem {
    public int albumId;
    public boolean allowStreaming;
    public String artist;
    public int artistId;
    public Object calculatedType;
    public String copyright;
    public Object currencyCode;
    public boolean explicitLyrics;
    public int fileSize;
    public Object genre;
    public Object genreId;
    public String imagePath;
    public Object largeAlbumCover;
    public Object mediumAlbumCover;
    public int numberOfTracks;
    public int numberOfVolumes;
    public Object rank;
    /**
     * RecordLabelRestValue is not Serializable, so serializing a bundle, including one reached
     * through IHRArtist.trackBundles, requires this field to be null.
     */
    public RecordLabelRestValue recordLabelRestValue;
    public Object releaseDate;
    public boolean rightsAllowed;
    public float score;
    public float searchScore;
    public Object smallAlbumCover;
    public boolean streamReady;
    public String title;
    public Object trackBundleType;
    public boolean trackOnly;
    public Object tracks;
    public String version;

    /**
     * Has the same four members as IHRTrack.RecordLabel, but three of them are Object rather than
     * String.
     */
    public static final class RecordLabelRestValue {
        public Object recordLabel;
        public int recordLabelId;
        public Object recordProvider;
        public Object recordSublabel;
    }
}
