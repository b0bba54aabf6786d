/*
 * Holds playlist data with public fields and accessors. DeezerFavoriteInfo sorts playlists by
 * getIsLovedTrack and getCreator, and builds a title-only separator entry with setTitle.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.items;

import com.lge.media.musicflow.onlineservice.embedded.Thumbnailable;

public class DeezerPlaylist extends DeezerItems implements Thumbnailable {
    public String title;
    public String picture;
    public DeezerUser creator;
    public String tracklist;
    public DeezerUser user;
    /**
     * Decides whether DeezerFavoriteInfo puts a playlist in its loved list or checks it against
     * the user's own id.
     */
    public boolean is_loved_track;
    public String link;

    /**
     * Returns null for a playlist made with the no-argument constructor, such as that separator
     * entry.
     */
    public DeezerUser getCreator() {
        return creator;
    }

    public boolean getIsLovedTrack() {
        return is_loved_track;
    }

    @Override
    public String getThumbnailUrl() {
        return picture;
    }

    public String getTitle() {
        return title;
    }

    public DeezerUser getUser() {
        return user;
    }

    public void setCreator(DeezerUser value) {
        creator = value;
    }

    public void setIsLovedTrack(boolean value) {
        is_loved_track = value;
    }

    public void setTitle(String value) {
        title = value;
    }
}
