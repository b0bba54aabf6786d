/*
 * ORMLite helper for "playlists.db" at schema version 2. It creates six tables on first open and
 * hands out one lazily built DAO per entity.
 */
package com.lge.media.musicflow.playlists;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lge.media.musicflow.musiccover.OnlineService;
import com.lge.media.musicflow.playlists.favorites.FavoriteEntry;
import com.lge.media.musicflow.playlists.mostplayed.MostPlayedEntry;
import com.lge.media.musicflow.playlists.timeline.PlayTimelineEntry;
import com.lge.media.musicflow.playlists.userplaylists.UserPlaylist;
import com.lge.media.musicflow.playlists.userplaylists.members.UserPlaylistMember;

import java.sql.SQLException;

public class PlaylistsDbHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Each DAO is cached after the first successful getDao. If creation throws, the field stays
     * null and the getter returns null, then tries again on the next call.
     */
    private Dao<FavoriteEntry, Long> favoritesDao;
    private Dao<PlayTimelineEntry, Long> timelineDao;
    private Dao<MostPlayedEntry, Long> mostPlayedDao;

    private Dao<UserPlaylist, Long> userPlaylistDao;
    private Dao<UserPlaylistMember, Long> userPlaylistMemberDao;
    private Dao<OnlineService, Long> musicCoverDao;

    public PlaylistsDbHelper(Context context) {
        // Opening a file stored at a lower version runs onUpgrade.
        super(context, "playlists.db", null, 2);
    }

    public Dao<FavoriteEntry, Long> getFavoritesDao() {
        // Cached after the first success, so later calls reuse the same DAO.
        if (favoritesDao == null) {
            try {
                favoritesDao = getDao(FavoriteEntry.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return favoritesDao;
    }

    public Dao<PlayTimelineEntry, Long> getTimelineDao() {
        if (timelineDao == null) {
            try {
                timelineDao = getDao(PlayTimelineEntry.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return timelineDao;
    }

    public Dao<MostPlayedEntry, Long> getMostPlayedDao() {
        if (mostPlayedDao == null) {
            try {
                mostPlayedDao = getDao(MostPlayedEntry.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mostPlayedDao;
    }

    public Dao<UserPlaylist, Long> getUserPlaylistDao() {
        if (userPlaylistDao == null) {
            try {
                userPlaylistDao = getDao(UserPlaylist.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return userPlaylistDao;
    }

    public Dao<UserPlaylistMember, Long> getUserPlaylistMemberDao() {
        if (userPlaylistMemberDao == null) {
            try {
                userPlaylistMemberDao = getDao(UserPlaylistMember.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return userPlaylistMemberDao;
    }

    public Dao<OnlineService, Long> getMusicCoverDao() {
        if (musicCoverDao == null) {
            try {
                musicCoverDao = getDao(OnlineService.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return musicCoverDao;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Tables are made in the listed order, and a failure skips the remaining ones; the
        // exception is only printed.
        try {
            TableUtils.createTable(connectionSource, FavoriteEntry.class);
            TableUtils.createTable(connectionSource, PlayTimelineEntry.class);
            TableUtils.createTable(connectionSource, MostPlayedEntry.class);
            TableUtils.createTable(connectionSource, UserPlaylist.class);
            TableUtils.createTable(connectionSource, UserPlaylistMember.class);
            TableUtils.createTable(connectionSource, OnlineService.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Visits every version from oldVersion to newVersion inclusive, and only version 2 has
        // work. Example: 1 to 2 does nothing for v=1, then adds the music cover table at v=2.
        // createTableIfNotExists leaves an existing table alone.
        for (int v = oldVersion; v <= newVersion; v++) {
            switch (v) {
                case 2:
                    try {
                        TableUtils.createTableIfNotExists(connectionSource, OnlineService.class);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // A failure ends the upgrade, so the loop reaches no later version steps.
                        return;
                    }
                    break;
            }
        }
    }
}
