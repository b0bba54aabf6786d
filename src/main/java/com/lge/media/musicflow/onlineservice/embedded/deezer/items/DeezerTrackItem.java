/*
 * Holds track data. DeezerFavoriteInfo reads loved-track pages into these and keeps only each id.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.items;

public class DeezerTrackItem extends DeezerItems {
    public String title;

    public DeezerAlbum album;

    public DeezerArtist artist;

    public String link;
    public int disk_number;
    public int track_position;
    public String preview;
    public long duration;
    public boolean readable;

    public int rank;
    public DeezerTrackItem alternative;

    public String type;
    public String url;

    @Override
    public String toString() {
        return title;
    }

}
