/*
 * ORMLite entity for one track in a user playlist, stored in the user_playlist_member table
 * together with the owning playlist's id and an order value that sorts tracks within it.
 */
package com.lge.media.musicflow.playlists.userplaylists.members;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playlists.PlaylistTrack;

@DatabaseTable(tableName = "user_playlist_member")
public class UserPlaylistMember extends PlaylistTrack {
    @DatabaseField(columnName = "playlist_id")
    protected long playlistId;
    @DatabaseField(columnName = "order")
    protected int order;

    /**
     * ORMLite needs a no-argument constructor to build the objects for rows it reads.
     */
    protected UserPlaylistMember() {
    }

    public UserPlaylistMember(long playlistId, AudioItem audioItem, int order) {
        super(audioItem);
        this.playlistId = playlistId;
        this.order = order;
    }

    public int getOrder() {
        return this.order;
    }
}
