/*
 * Favorite record with public fields and no constructor, so every field starts null, zero or false
 * until it is assigned.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public final class IHRFavorite extends IHRItem {
    /**
     * The TYPE_ constants are compile-time Strings, so compare them with equals rather than ==
     * when matching against a value read into type.
     */
    public static final String TYPE_ARTIST = "ARTIST";
    public static final String TYPE_EMPTY = "";
    public static final String TYPE_MOOD = "MOOD";
    public static final String TYPE_TRACK = "TRACK";

    public String artistName;
    public boolean artistRadio;
    public int artistSeed;
    public boolean favorite;
    public Object featuredStationId;
    public String id;
    public int lastModifiedDate;
    public int lastPlayedDate;
    public String name;
    public int playCount;
    public Object presetId;
    public int registeredDate;
    public int seedShow;
    public String stationType;
    /**
     * thumbsUpElements and thumbsDownElements are Object arrays; serializing a favorite requires
     * every non-null element to be Serializable.
     */
    public Object[] thumbsDownElements;
    public Object[] thumbsUpElements;
    public int trackSeed;
    public Object tracks;
    public String type;
    public int variety;
}
