package com.lge.media.musicflow.playlists.userplaylists;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A playlist the user made. Its tracks are UserPlaylistMember rows with its id as playlist_id.
 * The playlists list sorts descending by order, so a new playlist gets the highest order.
 */
@DatabaseTable(tableName = "user_playlist")
public class UserPlaylist {
    @DatabaseField(columnName = "_id", generatedId = true)
    protected long id;
    @DatabaseField(columnName = "name")
    protected String name;
    @DatabaseField(columnName = "order")
    protected int order;

    /**
     * No-argument constructor for ORMLite when it reads rows.
     */
    protected UserPlaylist() {
    }

    public UserPlaylist(String name, int order) {
        this.name = name;
        this.order = order;
    }

    public long getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }
}
