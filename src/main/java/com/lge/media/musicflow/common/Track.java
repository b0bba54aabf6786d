package com.lge.media.musicflow.common;

import android.provider.MediaStore;

/**
 * Column sets of the track lists.
 */
public class Track {
    /**
     * Rows of the genre list: genre id, name and number of music tracks.
     */
    public static final String[] PLAYLIST_PROJECTION = new String[]{
            MediaStore.Audio.Genres._ID,
            MediaStore.Audio.Genres.NAME,
            "_count"
    };

    /**
     * Columns of a genre's members, the same as an AudioItem row.
     */
    public static final String[] SONG_PROJECTION = AudioItem.projection;
}
