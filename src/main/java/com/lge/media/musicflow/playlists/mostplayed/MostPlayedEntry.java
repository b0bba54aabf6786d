/*
 * ORMLite row of the most_played table: a PlaylistTrack plus how many times it was played.
 */
package com.lge.media.musicflow.playlists.mostplayed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playlists.PlaylistTrack;

@DatabaseTable(tableName = "most_played")
public class MostPlayedEntry extends PlaylistTrack {
    @DatabaseField(columnName = "play_count")
    protected int playCount;

    /**
     * No-argument constructor used by ORMLite when it builds rows from query results.
     */
    protected MostPlayedEntry() {
    }

    public MostPlayedEntry(AudioItem track, int count) {
        super(track);
        playCount = count;
    }

    /**
     * Changes only this object; the stored count changes when the entry is written back through a
     * DAO.
     */
    public void incrementPlayCount() {
        playCount++;
    }
}
