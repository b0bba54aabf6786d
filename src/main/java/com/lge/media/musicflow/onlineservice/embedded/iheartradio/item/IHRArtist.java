/*
 * Artist record with public fields and no constructor, so strings, arrays and Object fields start
 * null, numbers start zero and score starts 0.0f.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

@SuppressWarnings("unused")
public final class IHRArtist extends IHRItem {
    public String artistBio;
    public int artistId;
    public String artistName;
    public Object formats;
    public Object info;
    public String link;
    public int rank;
    public String[] roviImages;
    public float score;
    public Object totalBundles;
    public Object totalTracks;
    /**
     * Elements are IHRTrackBundle, which extends IHRItem and so is Serializable; a bundle's
     * recordLabelRestValue still has to be null for serialization to work.
     */
    public IHRTrackBundle[] trackBundles;
    public Object tracks;
    public Object variety;
}
