/*
 * Shows the favorites table as a track list, read by a cursor loader sorted on the "order" column
 * from highest to lowest. Moving a row up or down first converts adapter positions to stored order
 * values, rewrites the affected order values in the database, then mirrors the move in the
 * adapter's item list and reloads. Rows are removed either by multi-select deletion or by the
 * popup menu's remove item; both delete by id, reload the tracks and ask the host activity to
 * refresh its favorite state.
 */
package com.lge.media.musicflow.playlists.favorites;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.MediaListFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playlists.PlaylistTrackAdapter;
import com.lge.media.musicflow.playlists.PlaylistTracksFragment;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.util.CursorLoader;

import java.sql.SQLException;
import java.util.List;

@MediaListFragment.ListOption
public class FavoritesFragment extends PlaylistTracksFragment {
    // Moves the entry at fromPosition to toPosition and shifts the order of the entries in between.
    private void reorderFavorites(int fromPosition, int toPosition) {
        // Equal positions leave every order value unchanged, so no query is made.
        if (fromPosition == toPosition) {
            return;
        }

        try {
            Dao<FavoriteEntry, Long> dao = getDbHelper().getFavoritesDao();
            QueryBuilder<FavoriteEntry, Long> qb = dao.queryBuilder();
            // between is inclusive, so both end rows are loaded together with every row in
            // between.
            if (fromPosition < toPosition) {
                qb.where().between("order", fromPosition, toPosition);
            } else {
                qb.where().between("order", toPosition, fromPosition);
            }
            List<FavoriteEntry> entries = qb.query();
            UpdateBuilder<FavoriteEntry, Long> ub = dao.updateBuilder();
            // Example moving 2 to 5: rows 2..5 are loaded, 2 becomes 5 and 3, 4, 5 become 2, 3, 4;
            // moving 5 to 2, 5 becomes 2 and 2, 3, 4 become 3, 4, 5, so values stay unique.
            for (FavoriteEntry entry : entries) {
                int order = entry.getOrder();
                // reset clears the previous row's where clause and column value so each update
                // touches only this entry.
                ub.reset();
                // Rows are matched by the track id, which is the table's id column here.
                ub.where().idEq(entry.getTrackId());
                if (order == fromPosition) {
                    order = toPosition;
                } else if (fromPosition < toPosition) {
                    order--;
                } else {
                    order++;
                }
                ub.updateColumnValue("order", order);
                ub.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void moveItem(int fromPosition, int toPosition) {
        int fromOrder, toOrder;
        // Adapter positions differ from stored order values because the list is shown in
        // descending order, so the order value of each end row is read from the cursor first.
        Cursor cursor = (Cursor)((PlaylistTrackAdapter) adapter).getCursorAt(fromPosition);
        fromOrder = cursor.getInt(cursor.getColumnIndex("order"));
        cursor = (Cursor)((PlaylistTrackAdapter) adapter).getCursorAt(toPosition);
        toOrder = cursor.getInt(cursor.getColumnIndex("order"));
        reorderFavorites(fromOrder, toOrder);
        List<AudioItem> items = ((PlaylistTrackAdapter) adapter).getItems();
        // The adapter's list is updated in place so the move animates at once; refreshTracks then
        // reloads the rows from the database.
        items.add(toPosition, items.remove(fromPosition));
        ((PlaylistTrackAdapter) adapter).notifyItemMoved(fromPosition, toPosition);
        recyclerView.scrollToPosition(toPosition);
        refreshTracks();
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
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
                // Builds a SELECT over the favorites table sorted by "order" descending, compiles
                // it on the read-write connection and takes the Android cursor from it; on
                // SQLException the result is null.
                Cursor cursor = null;
                try {
                    PlaylistsDbHelper helper = getDbHelper();
                    Dao<FavoriteEntry, Long> dao = helper.getFavoritesDao();
                    QueryBuilder<FavoriteEntry, Long> qb = dao.queryBuilder();
                    qb.orderBy("order", false);
                    CompiledStatement compiledStatement =
                            qb.prepare().compile(
                                    helper.getConnectionSource().getReadWriteConnection(),
                                    StatementBuilder.StatementType.SELECT);
                    cursor = ((AndroidCompiledStatement) compiledStatement).getCursor();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    // Calling getCount makes the cursor run its query here on the loader's
                    // background thread rather than on the first access from the UI.
                    cursor.getCount();
                }

                return cursor;
            }
        };
    }

    @Override
    public void onMoveUp(View anchor, int position, long itemId) {
        // At the top row the target is clamped to 0, so from equals to and reorderFavorites does
        // nothing.
        moveItem(position, Math.max(position - 1, 0));
        super.onMoveUp(anchor, position, itemId);
    }

    @Override
    public void onMoveDown(View anchor, int position, long itemId) {
        // The target is clamped to the last index, so moving the bottom row down leaves the order
        // unchanged.
        moveItem(position, Math.min(position + 1, ((PlaylistTrackAdapter) adapter).getItems() .size() - 1));
        super.onMoveDown(anchor, position, itemId);
    }

    @Override
    public void onDeleteSelected() {
        try {
            // A null or empty selection skips the delete, but the list and the activity's favorite
            // state are still refreshed.
            List<Long> checkedIds = getCheckedTrackIds();
            if (checkedIds != null && !checkedIds.isEmpty()) {
                Dao<FavoriteEntry, Long> dao = getDbHelper().getFavoritesDao();
                dao.deleteIds(checkedIds);
            }
            refresh();
            refreshTracks();
            // Assumes the host activity is a MediaBaseActivity; any other host throws
            // ClassCastException.
            MediaBaseActivity activity = (MediaBaseActivity)getActivity();
            activity.refreshFavorite();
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
        // The empty-state view exists only after the base class has created the layout.
        mEmptyTextView.setText(R.string.music_cover_favorites_empty);
        return view;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Reloads the tracks when selection mode ends, then lets the base class finish its
        // cleanup.
        refreshTracks();
        super.onDestroyActionMode(mode);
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
                    Dao<FavoriteEntry, Long> dao = getDbHelper().getFavoritesDao();
                    DeleteBuilder<FavoriteEntry, Long> deleteBuilder = dao.deleteBuilder();
                    // The row is deleted by the "_id" value of the cursor row at the chosen
                    // position.
                    deleteBuilder.where().idEq(cursor.getLong(cursor.getColumnIndex("_id")));
                    dao.delete(deleteBuilder.prepare());
                    refreshTracks();
                    MediaBaseActivity activity = (MediaBaseActivity)getActivity();
                    activity.refreshFavorite();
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
        // Starts with no cursor; the only change from the base adapter is that rows show track
        // numbers.
        return new PlaylistTrackAdapter(getActivity(), null, this) {
            @Override
            protected boolean showsTrackNumber() {
                return true;
            }
        };
    }
}
