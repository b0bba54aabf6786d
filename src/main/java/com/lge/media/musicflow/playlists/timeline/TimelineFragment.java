/*
 * Shows the timeline table as a play history, newest first, through an ORMLite query compiled
 * straight to an Android Cursor that TimelineAdapter renders. A single row is deleted by id from
 * the popup menu, whose remove entry is relabelled Delete. Action mode deletes every checked id in
 * one DAO call. After each deletion the track list is reloaded.
 */
package com.lge.media.musicflow.playlists.timeline;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.MediaListFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playlists.PlaylistTrackAdapter;
import com.lge.media.musicflow.playlists.PlaylistTracksFragment;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.util.CursorLoader;

import java.sql.SQLException;
import java.util.List;

@MediaListFragment.ListOption
public class TimelineFragment extends PlaylistTracksFragment {

    public static TimelineFragment newInstance() {
        return new TimelineFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity()) {
            @Override
            public Cursor queryCursor() {
                Cursor cursor = null;
                try {
                    PlaylistsDbHelper helper = getDbHelper();
                    QueryBuilder<PlayTimelineEntry, Long> queryBuilder = helper.getTimelineDao().queryBuilder();
                    // Show at most the 30 most recently played entries
                    queryBuilder.orderBy("play_time", false).limit(30L);
                    // Compiling the prepared query on the read-write connection and taking its
                    // Cursor gives raw rows, not mapped entries, so the adapter can read columns
                    // such as play_time by name.
                    cursor = ((AndroidCompiledStatement) queryBuilder.prepare().compile(
                            helper.getConnectionSource().getReadWriteConnection(),
                            StatementBuilder.StatementType.SELECT)).getCursor();

                } catch (SQLException e) {
                    // On SQLException the cursor stays null and the loader delivers null.
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // Forces the query to run on the loader thread
                    cursor.getCount();
                }
                return cursor;
            }
        };
    }

    @Override
    protected PopupMenu createPopupMenu(View anchor, int position) {
        PopupMenu popup = super.createPopupMenu(anchor, position);
        Menu menu = popup.getMenu();
        menu.findItem(R.id.remove_from_playlist).setTitle(getString(R.string.delete));
        return popup;
    }

    @Override
    public void onDeleteSelected() {
        try {
            final List<Long> ids = getCheckedTrackIds();
            // With no checked ids the delete is skipped, but both refresh calls still run.
            if (ids != null && !ids.isEmpty()) {
                Dao<PlayTimelineEntry, Long> trackDao = getDbHelper().getTimelineDao();
                trackDao.deleteIds(ids);
            }
            refresh();
            refreshTracks();
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public CursorMediaAdapter newAdapter() {
        return createTrackAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        mEmptyTextView.setText(R.string.music_cover_timeline_empty);

        return root;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.remove_from_playlist) {
            if (selectedPosition >= 0) {
                Cursor cursor = (Cursor) ((PlaylistTrackAdapter) adapter)
                        .getCursorAt(selectedPosition);
                try {
                    Dao<PlayTimelineEntry, Long> trackDao = getDbHelper().getTimelineDao();
                    DeleteBuilder<PlayTimelineEntry, Long> delBuilder = trackDao
                            .deleteBuilder();
                    // The row's _ID column serves as the entry id; the cursor returned by
                    // getCursorAt must sit on the selected row.
                    delBuilder
                            .where()
                            .idEq(cursor.getLong(cursor
                                    .getColumnIndex(MediaStore.Audio.Media._ID)));
                    trackDao.delete(delBuilder.prepare());
                    refreshTracks();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Returns true even when selectedPosition is negative or the delete throws, so the
            // superclass never handles this menu id.
            return true;
        }

        return super.onMenuItemClick(item);
    }

    @Override
    public MediaListAdapter createAdapter() {
        return createTrackAdapter();
    }

    @Override
    public PlaylistTrackAdapter createTrackAdapter() {
        // The adapter starts without a cursor; rows appear once a cursor is supplied to it, such
        // as the one the loader's query returns.
        return new TimelineAdapter(getActivity(), null, this);
    }
}
