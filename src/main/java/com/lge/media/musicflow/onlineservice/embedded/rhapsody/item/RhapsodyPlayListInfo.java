/*
 * Keeps one lazily created instance per process behind a synchronized getter; setPlaylists
 * replaces the contents of its single list and getPlaylists hands out that same live list.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.item;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the user's library playlists, offered by the "add to playlist" dialog.
 */
public class RhapsodyPlayListInfo {
    private static RhapsodyPlayListInfo sInstance;

    private final List<RhapsodyPlayList> mPlaylists = new ArrayList<>();

    public static synchronized RhapsodyPlayListInfo getInstance() {
        if (sInstance == null) {
            sInstance = new RhapsodyPlayListInfo();
        }
        return sInstance;
    }

    /**
     * Clears first, so only the newest set remains; a null argument fails after the clear and
     * leaves the list empty.
     */
    public void setPlaylists(List<RhapsodyPlayList> playlists) {
        mPlaylists.clear();
        mPlaylists.addAll(playlists);
    }

    public List<RhapsodyPlayList> getPlaylists() {
        return mPlaylists;
    }
}
