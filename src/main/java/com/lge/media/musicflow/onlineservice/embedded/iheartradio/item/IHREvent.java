package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

/**
 * dateLong is an int here, while IHREpisode keeps its dates as longs.
 */
@SuppressWarnings("unused")
public final class IHREvent extends IHRItem {
    public String artistName;
    public boolean artistRadio;
    public int artistSeed;
    public int dateLong;
    public String dateString;
    public EventTrack[] eventTracks;
    public Object featuredStationId;
    public String id;
    public boolean parentExists;
    public String stationType;
    public String title;
    public int trackSeed;
    public String type;

    /**
     * This class is not an IHRItem but is Serializable, so an event whose eventTracks
     * array holds non-null entries can be serialized together with its tracks.
     */
    public static final class EventTrack implements java.io.Serializable {
        public String album;
        public int albumId;
        public int artistId;
        public String artistName;
        public int dateLong;
        public String dateString;
        public boolean explicitLyrics;
        public float hotness;
        public String imagePath;
        public int lyricsId;
        public String previewPath;
        public String title;
        public int trackDuration;
        public int trackId;
        public String version;
    }
}
