/*
 * Lists the user's playlists from a cursor loaded off the main thread, sorted by the "order"
 * column with the highest value first, and opens a playlist's member screen on tap. Each row is
 * turned into a Genre by convert, which also fetches that playlist's tracks, so selections and
 * menu actions can work on whole track lists. Moves and deletions go to UserPlaylistManager and
 * then call reloadData, which requeries the cursor, rebuilds the adapter's items and posts a full
 * redraw. A helper reference is held from onCreate to onDestroy.
 */
package com.lge.media.musicflow.playlists.userplaylists;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lge.media.musicflow.Converter;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.MediaListFragment;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.common.Genre;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.playlists.userplaylists.members.UserPlaylistMembersActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@MediaListFragment.ListOption
public class UserPlaylistsFragment extends CursorMediaFragment implements Converter<Cursor, Genre> {
    protected PlaylistsDbHelper dbHelper = null;
    protected UserPlaylistManager playlistManager = null;

    public static UserPlaylistsFragment newInstance() {
        return new UserPlaylistsFragment();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each query takes its own helper reference and releases it in the finally block, so the
        // reference count stays balanced even when the query fails.
        return new com.lge.media.musicflow.util.CursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                return queryCursor();
            }

            @Override
            public Cursor queryCursor() {
                Cursor cursor = null;
                try {
                    PlaylistsDbHelper helper = OpenHelperManager.getHelper(UserPlaylistsFragment.this.getActivity(), PlaylistsDbHelper.class);
                    QueryBuilder builder = helper.getUserPlaylistDao().queryBuilder();
                    // ORMLite's second argument means ascending, so false puts the highest order
                    // value first.
                    builder.orderBy("order", false);
                    // Compiling the prepared query to an AndroidCompiledStatement exposes the
                    // Android Cursor that the adapter reads. On SQLException the cursor stays
                    // null.
                    cursor = ((AndroidCompiledStatement) builder.prepare().compile(helper.getConnectionSource().getReadWriteConnection(), StatementBuilder.StatementType.SELECT)).getCursor();
                } catch (SQLException exception) {
                    exception.printStackTrace();
                } finally {
                    OpenHelperManager.releaseHelper();
                }

                // Forces the query to execute while still on the loader thread
                if (cursor != null) {
                    cursor.getCount();
                }
                return cursor;
            }
        };
    }

    /**
     * Builds the list model for one row from its _id and name, and fetches the track list from the
     * manager at conversion time. This needs onCreate to have set playlistManager.
     */
    public Genre convert(Cursor cursor) {
        long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
        return new Genre(playlistId, cursor.getString(cursor.getColumnIndex("name")), playlistManager.getTracks(playlistId));
    }


    @Override
    public void onItemClick(View view, int pos, long itemId) {
        Cursor cursor = (Cursor) ((UserPlaylistAdapter) this.adapter).getCursorAt(pos);
        long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
        // Outside action mode, a tap opens the members screen with the id and name as extras and
        // request code 4. During action mode, the tap goes to the base class instead.
        if (actionMode == null) {
            Intent intent = new Intent(getActivity(), UserPlaylistMembersActivity.class);
            String playlistName = cursor.getString(cursor.getColumnIndex("name"));
            intent.putExtra("_id", playlistId);
            intent.putExtra("name", playlistName);
            getActivity().startActivityForResult(intent, 4);
        } else {
            super.onItemClick(view, pos, itemId);
        }
    }

    @Override
    public void onMoveUp(View view, int position, long id) {
        // The move is clamped at the top: position 3 moves to 2, while position 0 calls
        // moveItem(0, 0).
        moveItem(position, Math.max(position - 1, 0));
        super.onMoveUp(view, position, id);
    }

    @Override
    public void onMoveDown(View view, int position, long id) {
        // The move is clamped at the bottom: with 5 items, position 2 moves to 3 and position 4
        // stays at 4.
        moveItem(position, Math.min(position + 1, ((UserPlaylistAdapter) adapter).getItems().size() - 1));
        super.onMoveDown(view, position, id);
    }

    /**
     * Passes the stored order values of both rows, read from the cursor, rather than list
     * positions, because in this descending list the values are not indexes. The in-memory list
     * and the RecyclerView are then updated at once, before reloadData rebuilds everything from
     * the database.
     */
    private void moveItem(int position, int newPosition) {
        Cursor cursor = (Cursor) ((UserPlaylistAdapter) adapter).getCursorAt(position);
        int oldOrder = cursor.getInt(cursor.getColumnIndex("order"));
        cursor = (Cursor) ((UserPlaylistAdapter) adapter).getCursorAt(newPosition);
        int newOrder = cursor.getInt(cursor.getColumnIndex("order"));

        playlistManager.reorderPlaylists(oldOrder, newOrder);

        List<Genre> playlists = ((UserPlaylistAdapter) this.adapter).getItems();
        // Remove-then-insert shifts one item, so moving 2 to 3 in [A,B,C,D] gives [A,B,D,C].
        playlists.add(newPosition, playlists.remove(position));
        ((UserPlaylistAdapter) this.adapter).notifyItemMoved(position, newPosition);
        this.recyclerView.scrollToPosition(newPosition);
        reloadData();
    }

    @Override
    public void onDeleteSelected() {
        // Deletion applies only while action mode is active and collects the media ids of the
        // selected Genre items. An empty selection skips the manager call but still refreshes.
        if (this.actionMode != null) {
            List<Long> playlistIds = new ArrayList<Long>();
            for (Genre playlist : (List<Genre>) getSelectedMedia()) {
                playlistIds.add(Long.valueOf(playlist.getMediaId()));
            }
            if (!playlistIds.isEmpty()) {
                playlistManager.deletePlaylists(playlistIds);
            }
            refresh();
            reloadData();
        }
    }

    @Override
    protected boolean canDeleteItems() {
        return true;
    }

    @Override
    public CursorMediaAdapter newAdapter() {
        return createUserPlaylistAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes a helper reference that onDestroy releases once, guarded by the null check there.
        this.dbHelper = OpenHelperManager.getHelper(getActivity(), PlaylistsDbHelper.class);

        this.playlistManager = new UserPlaylistManager(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.dbHelper != null) {
            OpenHelperManager.releaseHelper();
            this.dbHelper = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        this.mEmptyTextView.setText(R.string.make_playlists);
        return root;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Reloads from the database before the base class tears down the action mode.
        reloadData();
        super.onDestroyActionMode(mode);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Works only when a row is selected for the item menu. Delete needs no tracks, so it is
        // handled first. The other actions need the playlist's tracks, so a null or empty list
        // falls through to the base handler, as does any unmatched item.
        if (selectedPosition >= 0) {
            Cursor cursor = (Cursor) ((UserPlaylistAdapter) this.adapter).getCursorAt(selectedPosition);
            long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
            if (item.getItemId() == R.id.delete_playlist) {
                playlistManager.deletePlaylist(playlistId);
                reloadData();
                return true;
            }
            List<AudioItem> items = playlistManager.getTracks(playlistId);
            if (!(items == null || items.isEmpty())) {
                switch (item.getItemId()) {
                    case R.id.play_next:
                        playNextList(items);
                        return true;
                    case R.id.add_to_playlist:
                        addListToPlaylist(items);
                        return true;
                    case R.id.add_to_now_playing_list:
                        addListToQueue(items);
                        return true;
                    // Close is consumed with no further action.
                    case R.id.action_close:
                        return true;
                }
            }
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on each start picks up playlist changes made while the fragment was not
        // visible.
        reloadData();
    }

    @Override
    public MediaListAdapter createAdapter() {
        return createUserPlaylistAdapter();
    }

    @Override
    protected int getMenuResId() {
        return R.menu.item_user_playlist;
    }

    /**
     * Both newAdapter and createAdapter return this, so the adapter starts with a null cursor and
     * gets its rows from later loads.
     */
    public UserPlaylistAdapter createUserPlaylistAdapter() {
        return new UserPlaylistAdapter(getActivity(), null, this);
    }

    /**
     * Requeries the existing cursor in place, then rebuilds the adapter's items with this fragment
     * as the Cursor-to-Genre converter. notifyDataSetChanged is posted to the RecyclerView, so it
     * runs on the UI thread after the current call returns.
     */
    public void reloadData() {
        Cursor old = ((UserPlaylistAdapter) this.adapter).getCursor();
        if (old != null) {
            old.requery();
        }
        ((UserPlaylistAdapter) this.adapter).loadItems(this);
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                ((UserPlaylistAdapter) UserPlaylistsFragment.this.adapter).notifyDataSetChanged();
            }
        });
    }
}
