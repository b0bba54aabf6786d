/*
 * Holds artist data. DeezerFavoriteInfo reads favourite-artist replies into these and keeps only
 * each id. getThumbnailUrl returns picture as stored.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.items;

import com.lge.media.musicflow.onlineservice.embedded.Thumbnailable;

public class DeezerArtist extends DeezerItems implements Thumbnailable {
    //for artist info
    public String name;
    public String picture;

    public long nb_album;
    public long nb_fan;
    public boolean radio;
    //artist

    public String type;

    @Override
    public String getThumbnailUrl() {
        return picture;
    }
}
