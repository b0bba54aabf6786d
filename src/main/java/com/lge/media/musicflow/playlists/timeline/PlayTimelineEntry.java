package com.lge.media.musicflow.playlists.timeline;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playlists.PlaylistTrack;

/**
 * A track play stored in the "timeline" table. play_time is the column the timeline loader sorts
 * on, newest first.
 */
@DatabaseTable(tableName = "timeline")
public class PlayTimelineEntry extends PlaylistTrack {

    @DatabaseField(columnName = "play_time")
    protected long playTime;
    protected PlayTimelineEntry() {
        // all persisted classes must define a no-arg constructor with at least package visibility
        super();
    }

    public PlayTimelineEntry(AudioItem item) {
        super(item);
        // Wall-clock milliseconds at construction, compared later with the current time for the
        // relative label.
        playTime = System.currentTimeMillis();
    }

}
