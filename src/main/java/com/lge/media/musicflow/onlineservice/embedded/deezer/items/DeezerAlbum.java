/*
 * Holds album data. DeezerFavoriteInfo reads favourite-album replies into these through
 * OnlineListDataReader and keeps only each id. getThumbnailUrl returns the cover string unchanged.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.items;

import com.lge.media.musicflow.onlineservice.embedded.Thumbnailable;

public class DeezerAlbum extends DeezerItems implements Thumbnailable {
    public static final long serialVersionUID = 1L;

    //album
    public String title;
    public String cover;

    public DeezerArtist artist;

    public long nb_tracks;
    public boolean available;
    public String release_date;
    public DeezerAlbum alternative;

    public String type;

    @Override
    public String getThumbnailUrl() {
        return cover;
    }
}
