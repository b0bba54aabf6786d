package com.lge.media.musicflow.onlineservice.embedded.rhapsody.item;

/**
 * A genre of the root genre's "childGenres" list.
 */
public class RhapsodyChildGenre {
    public String genreId;
    public String displayName;
}
