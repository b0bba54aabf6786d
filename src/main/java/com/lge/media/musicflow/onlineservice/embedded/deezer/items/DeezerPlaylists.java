/*
 * Keeps one shared playlist list reachable through getInstance. The list is null until setPlaylist
 * is called, and setPlaylist stores the caller's list reference rather than copying it.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.items;

import java.util.List;

public class DeezerPlaylists {

    private DeezerPlaylists(){}
    private static DeezerPlaylists sInstance = new DeezerPlaylists();

    private List<DeezerPlaylist> mPlaylistArrayList =null;

    public static DeezerPlaylists getInstance() {
        if(sInstance == null){
            sInstance = new DeezerPlaylists();
        }
        return sInstance;
    }

    public List<DeezerPlaylist> getPlaylist(){
        return mPlaylistArrayList;
    }

    public void setPlaylist(List<DeezerPlaylist> list){
        mPlaylistArrayList = list;
    }
}
