/*
 * Wraps the ORMLite DAOs of the playlists helper and turns each edit into queries on the "order"
 * column. New playlists and appended members take one more than the current highest order, and
 * moves shift every row between the two positions through shiftedOrder. Each database method
 * catches SQLException and prints it, so an error reaches callers only as createPlaylist's -1 or
 * an empty track list.
 */
package com.lge.media.musicflow.playlists.userplaylists;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.playlists.userplaylists.members.UserPlaylistMember;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits the user playlists and their members in playlists.db. Playlists and members are placed by
 * their order values; a move shifts the order of the rows in between, as favorites do.
 */
public class UserPlaylistManager {
    private PlaylistsDbHelper dbHelper;

    public UserPlaylistManager(Context context) {
        dbHelper = OpenHelperManager.getHelper(context, PlaylistsDbHelper.class);
    }

    /**
     * The playlist's tracks in member order; an empty list if the query fails.
     */
    public List<AudioItem> getTracks(long playlistId) {
        List<AudioItem> tracks = new ArrayList<>();
        try {
            QueryBuilder<UserPlaylistMember, Long> qb = dbHelper.getUserPlaylistMemberDao().queryBuilder();
            qb.where().eq("playlist_id", playlistId);
            // Ascending order gives the playlist's play sequence; toMediaItem turns each member
            // row back into an AudioItem.
            qb.orderBy("order", true);
            for (UserPlaylistMember member : qb.query()) {
                tracks.add(member.toMediaItem());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tracks;
    }

    /**
     * Makes a new empty playlist after the existing ones and returns its id, or -1 on failure.
     */
    public long createPlaylist(String name) {
        try {
            Dao<UserPlaylist, Long> dao = dbHelper.getUserPlaylistDao();
            // Sorting descending and taking the first row finds the highest order; an empty table
            // gives null, so the first playlist gets 0.
            UserPlaylist last = dao.queryBuilder().orderBy("order", false).queryForFirst();
            UserPlaylist playlist = new UserPlaylist(name, last != null ? last.getOrder() + 1 : 0);
            dao.create(playlist);
            // ORMLite writes the generated id into the object on create, so it is valid here.
            return playlist.getId();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Appends the tracks to the playlist in list order.
     */
    public void addTracks(long playlistId, List<AudioItem> tracks) {
        try {
            Dao<UserPlaylistMember, Long> dao = dbHelper.getUserPlaylistMemberDao();
            QueryBuilder<UserPlaylistMember, Long> qb = dao.queryBuilder();
            qb.where().eq("playlist_id", playlistId);
            UserPlaylistMember last = qb.orderBy("order", false).queryForFirst();
            // Example: a highest member order of 4 makes the first appended track 5; an empty
            // playlist starts at 0.
            int order = last != null ? last.getOrder() + 1 : 0;
            // Each track is a separate insert; if one throws, the tracks before it stay in the
            // playlist.
            for (AudioItem track : tracks) {
                dao.create(new UserPlaylistMember(playlistId, track, order++));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void reorderPlaylists(int oldOrder, int newOrder) {
        if (oldOrder == newOrder) {
            return;
        }
        try {
            Dao<UserPlaylist, Long> dao = dbHelper.getUserPlaylistDao();
            QueryBuilder<UserPlaylist, Long> qb = dao.queryBuilder();
            // Only rows between the two positions, both ends included, change. Example: moving
            // order 1 to 3 reads rows 1, 2 and 3 and writes them as 3, 1 and 2; moving 3 to 1
            // writes row 3 as 1, row 1 as 2 and row 2 as 3.
            qb.where().between("order", Math.min(oldOrder, newOrder), Math.max(oldOrder, newOrder));
            UpdateBuilder<UserPlaylist, Long> ub = dao.updateBuilder();
            // The query result is fetched in full before the loop, so the updates cannot change
            // which rows are visited or the orders read from them.
            for (UserPlaylist playlist : qb.query()) {
                // reset clears the previous row's where clause and value, since one builder is
                // reused for every row.
                ub.reset();
                ub.where().idEq(playlist.getId());
                ub.updateColumnValue("order", shiftedOrder(playlist.getOrder(), oldOrder, newOrder));
                ub.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void moveMember(Long playlistId, int oldOrder, int newOrder) {
        if (oldOrder == newOrder) {
            return;
        }
        try {
            Dao<UserPlaylistMember, Long> dao = dbHelper.getUserPlaylistMemberDao();
            QueryBuilder<UserPlaylistMember, Long> qb = dao.queryBuilder();
            qb.where().eq("playlist_id", playlistId).and()
                    .between("order", Math.min(oldOrder, newOrder), Math.max(oldOrder, newOrder));
            UpdateBuilder<UserPlaylistMember, Long> ub = dao.updateBuilder();
            for (UserPlaylistMember member : qb.query()) {
                ub.reset();
                ub.where().idEq(member.getTrackId());
                ub.updateColumnValue("order", shiftedOrder(member.getOrder(), oldOrder, newOrder));
                ub.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeMember(Long playlistId, int order) {
        try {
            DeleteBuilder<UserPlaylistMember, Long> deleteBuilder = dbHelper.getUserPlaylistMemberDao().deleteBuilder();
            // Members after the removed one keep their order values, so a gap remains; addTracks
            // still appends after the highest value.
            deleteBuilder.where().eq("playlist_id", playlistId).and().eq("order", order);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the playlist and its members.
     */
    public void deletePlaylist(long playlistId) {
        try {
            // Members are deleted before the playlist row; if that step fails, the playlist row
            // stays.
            DeleteBuilder<UserPlaylistMember, Long> deleteBuilder = dbHelper.getUserPlaylistMemberDao().deleteBuilder();
            deleteBuilder.where().eq("playlist_id", playlistId);
            deleteBuilder.delete();
            dbHelper.getUserPlaylistDao().deleteById(playlistId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deletePlaylists(List<Long> playlistIds) {
        // deletePlaylist catches its own errors, so one failed id does not stop the rest.
        for (Long playlistId : playlistIds) {
            deletePlaylist(playlistId);
        }
    }

    /**
     * The moved row takes newOrder; the rows it passes move one step back towards oldOrder.
     */
    private static int shiftedOrder(int order, int oldOrder, int newOrder) {
        if (order == oldOrder) {
            return newOrder;
        }
        return oldOrder < newOrder ? order - 1 : order + 1;
    }
}
