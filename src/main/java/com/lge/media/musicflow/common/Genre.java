package com.lge.media.musicflow.common;

import java.util.List;

/**
 * A named group of tracks (a genre, or a user playlist) that is played or queued as one list.
 */
public class Genre extends MediaItem implements MediaItem.HasItems {
    private final List<AudioItem> items;

    public Genre(long mediaId, String title, List<AudioItem> items) {
        super(mediaId, title);
        this.items = items;
    }

    @Override
    public List<AudioItem> getItems() {
        return items;
    }
}
