/*
 * Holds radio data. The radios field nests further DeezerRadio items, and getThumbnailUrl returns
 * picture unchanged.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.items;

import com.lge.media.musicflow.onlineservice.embedded.Thumbnailable;

import java.util.List;

public class DeezerRadio extends DeezerItems implements Thumbnailable {
    public String title;
    public String picture;
    public List<DeezerRadio> radios;

    @Override
    public String getThumbnailUrl() {
        return picture;
    }
}
