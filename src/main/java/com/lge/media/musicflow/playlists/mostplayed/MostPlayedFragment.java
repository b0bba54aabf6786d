/*
 * Shows the most_played table through a cursor loader and renders it with MostPlayedAdapter, which
 * adds play counts to each row. Rows are removed either by multi-select deletion or by the popup
 * menu's remove item, retitled to a delete label; both delete by id and reload the tracks.
 */
package com.lge.media.musicflow.playlists.mostplayed;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.CompiledStatement;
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
public class MostPlayedFragment extends PlaylistTracksFragment {
    public static MostPlayedFragment newInstance() {
        return new MostPlayedFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                return queryCursor();
            }

            @Override
            public Cursor queryCursor() {
                Cursor cursor = null;
                try {
                    PlaylistsDbHelper helper = getDbHelper();
                    Dao<MostPlayedEntry, Long> dao = helper.getMostPlayedDao();
                    QueryBuilder<MostPlayedEntry, Long> qb = dao.queryBuilder();
                    // orderBy calls add up, so play_count descending is the main sort and title
                    // ascending only breaks ties; the 30-row limit applies to the sorted result.
                    qb.orderBy("play_count", false).limit(30L);
                    qb.orderBy("title", true);
                    CompiledStatement compiledStatement =
                            qb.prepare().compile(
                                    helper.getConnectionSource().getReadWriteConnection(),
                                    StatementBuilder.StatementType.SELECT);
                    // The compiled statement on Android wraps a cursor, which is handed to the
                    // loader; on SQLException the result stays null.
                    cursor = ((AndroidCompiledStatement) compiledStatement).getCursor();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    // Calling getCount makes the cursor run its query here on the background
                    // thread rather than on the first access from the UI.
                    cursor.getCount();
                }

                return cursor;
            }
        };
    }

    @Override
    protected PopupMenu createPopupMenu(View anchor, int position) {
        PopupMenu menu = super.createPopupMenu(anchor, position);
        // The item keeps the remove_from_playlist id, so onMenuItemClick still handles it; only
        // its visible title changes.
        menu.getMenu().findItem(R.id.remove_from_playlist).setTitle(getString(R.string.delete));
        return menu;
    }

    @Override
    public void onDeleteSelected() {
        try {
            // A null or empty selection skips the delete, but the list is still refreshed.
            List<Long> checkedIds = getCheckedTrackIds();
            if (checkedIds != null && !checkedIds.isEmpty()) {
                Dao<MostPlayedEntry, Long> dao = getDbHelper().getMostPlayedDao();
                dao.deleteIds(checkedIds);
            }
            refresh();
            refreshTracks();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public CursorMediaAdapter newAdapter() {
        return createTrackAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mEmptyTextView.setText(R.string.music_cover_mostplayed_empty);
        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.remove_from_playlist) {
            // A negative selectedPosition means no row was chosen; the click is still reported as
            // handled.
            if (selectedPosition >= 0) {
                Cursor cursor = (Cursor)((PlaylistTrackAdapter) adapter).getCursorAt(selectedPosition);
                try {
                    Dao<MostPlayedEntry, Long> dao = getDbHelper().getMostPlayedDao();
                    DeleteBuilder<MostPlayedEntry, Long> deleteBuilder = dao.deleteBuilder();
                    // The row is deleted by the "_id" value of the cursor row at the chosen
                    // position.
                    deleteBuilder.where().idEq(cursor.getLong(cursor.getColumnIndex("_id")));
                    dao.delete(deleteBuilder.prepare());
                    refreshTracks();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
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
        // The adapter starts with no cursor and gets its click callbacks from this fragment.
        return new MostPlayedAdapter(getActivity(), null, this);
    }
}
