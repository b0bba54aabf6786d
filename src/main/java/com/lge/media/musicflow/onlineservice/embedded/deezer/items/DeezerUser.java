/*
 * Holds user data. DeezerFavoriteInfo compares a playlist creator's id with the stored user id,
 * and getThumbnailUrl returns picture unchanged.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.items;

import com.lge.media.musicflow.onlineservice.embedded.Thumbnailable;

/**
 * User item
 */
public class DeezerUser extends DeezerItems implements Thumbnailable {
    public String name;
    public String lastname;
    public String firstname;
    public String birthday;

    public String picture;
    public String tracklist;


    @Override
    public String getThumbnailUrl() {
        return picture;
    }
}
