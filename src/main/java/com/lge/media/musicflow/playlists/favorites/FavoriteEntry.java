/*
 * ORMLite row of the favorites table: a PlaylistTrack plus the time it was added and its position
 * in the user's ordering.
 */
package com.lge.media.musicflow.playlists.favorites;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playlists.PlaylistTrack;

@DatabaseTable(tableName = "favorites")
public class FavoriteEntry extends PlaylistTrack {
    @DatabaseField(columnName = "added_time")
    protected long addedTime;
    @DatabaseField(columnName = "order")
    protected int order;

    /**
     * No-argument constructor used by ORMLite when it builds rows from query results.
     */
    protected FavoriteEntry() {
    }

    public FavoriteEntry(AudioItem track, int order) {
        super(track);
        this.order = order;
        updateAddedTime();
    }

    /**
     * Stores the current wall-clock time in milliseconds.
     */
    public void updateAddedTime() {
        addedTime = System.currentTimeMillis();
    }

    public int getOrder() {
        return order;
    }
}
