/*
 * Shows and edits the tracks of one user playlist, identified by the id and name passed as
 * arguments. The loader selects that playlist's member rows in ascending order. A row's "order"
 * value is what moves and single removals send to UserPlaylistManager, while bulk deletion removes
 * member rows by id through the DAO. After each change, refreshTracks reloads the list from the
 * database.
 */
package com.lge.media.musicflow.playlists.userplaylists.members;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playlists.PlaylistTrackAdapter;
import com.lge.media.musicflow.playlists.PlaylistTracksFragment;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.playlists.userplaylists.UserPlaylistManager;

import java.sql.SQLException;
import java.util.List;

public class UserPlaylistMembersFragment extends PlaylistTracksFragment {
    private Long playlistId;
    private String playlistName;
    private UserPlaylistManager playlistManager;

    /**
     * Arguments survive fragment recreation, so the id and name are read back from them in
     * onCreate rather than set directly as fields.
     */
    public static UserPlaylistMembersFragment newInstance(long playlistId, String playlistName) {
        UserPlaylistMembersFragment fragment = new UserPlaylistMembersFragment();
        Bundle args = new Bundle();
        args.putLong("_id", playlistId);
        args.putString("name", playlistName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new com.lge.media.musicflow.util.CursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                return queryCursor();
            }

            @Override
            public Cursor queryCursor() {
                Cursor cursor = null;
                try {
                    // The helper comes from the parent class's getDbHelper, so this query neither
                    // takes nor releases a helper reference itself.
                    PlaylistsDbHelper helper = UserPlaylistMembersFragment.this.getDbHelper();
                    QueryBuilder builder = helper.getUserPlaylistMemberDao().queryBuilder();
                    // Ascending order puts the lowest order value first, the reverse of the
                    // playlist list.
                    builder.orderBy("order", true);
                    builder.where().eq("playlist_id", UserPlaylistMembersFragment.this.playlistId);
                    cursor = ((AndroidCompiledStatement) builder.prepare().compile(helper.getConnectionSource().getReadWriteConnection(), StatementBuilder.StatementType.SELECT)).getCursor();
                } catch (SQLException exception) {
                    exception.printStackTrace();
                }

                // Forces the query to execute while still on the loader thread
                if (cursor != null) {
                    cursor.getCount();
                }
                return cursor;
            }
        };
    }


    @Override
    public void onMoveUp(View view, int position, long id) {
        // Uses the same clamping as the playlist list: moving up from 0 stays at 0, and moving
        // down from the last index stays there.
        moveItem(position, Math.max(position - 1, 0));
        super.onMoveUp(view, position, id);
    }

    @Override
    public void onMoveDown(View view, int position, long id) {
        moveItem(position, Math.min(position + 1, ((PlaylistTrackAdapter) adapter).getItems().size() - 1));
        super.onMoveDown(view, position, id);
    }

    /**
     * Sends the stored order values at both positions to moveMember with this playlist's id. The
     * adapter's list is then shifted in place, so moving 1 to 0 in [A,B,C] gives [B,A,C], before
     * refreshTracks reloads from the database.
     */
    private void moveItem(int position, int newPosition) {
        Cursor cursor = (Cursor) ((PlaylistTrackAdapter) this.adapter).getCursorAt(position);
        int oldOrder = cursor.getInt(cursor.getColumnIndex("order"));
        cursor = (Cursor) ((PlaylistTrackAdapter) this.adapter).getCursorAt(newPosition);
        int newOrder = cursor.getInt(cursor.getColumnIndex("order"));

        playlistManager.moveMember(playlistId, oldOrder, newOrder);

        List<AudioItem> songs = ((PlaylistTrackAdapter) this.adapter).getItems();
        songs.add(newPosition, songs.remove(position));
        ((PlaylistTrackAdapter) this.adapter).notifyItemMoved(position, newPosition);
        this.recyclerView.scrollToPosition(newPosition);
        refreshTracks();
    }

    @Override
    public void onDeleteSelected() {
        // Runs only while action mode is active. The checked ids go straight to the member DAO,
        // and a null or empty list skips the delete. A SQLException skips both refresh calls.
        if (this.actionMode != null) {
            try {
                List<Long> ids = getCheckedTrackIds();
                if (ids != null) {
                    if (!ids.isEmpty()) {
                        getDbHelper().getUserPlaylistMemberDao().deleteIds(ids);
                    }
                }

                refresh();
                refreshTracks();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public CursorMediaAdapter newAdapter() {
        return createTrackAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here because the activity is fully created by this point.
        setActionBarTitle(playlistName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        this.playlistName = bundle.getString("name");
        // The boxed Long stays null until this runs, so queries and moves rely on onCreate having
        // happened first.
        this.playlistId = bundle.getLong("_id");
        playlistManager = new UserPlaylistManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        this.mEmptyTextView.setText(R.string.no_song);
        return root;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        refreshTracks();
        super.onDestroyActionMode(mode);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Removal targets the selected row's order value, not its id. Other items, or no
        // selection, go to the base handler.
        if (item.getItemId() == R.id.remove_from_playlist && this.selectedPosition >= 0) {
            Cursor cursor = (Cursor) ((PlaylistTrackAdapter) this.adapter).getCursorAt(this.selectedPosition);
            int order = cursor.getInt(cursor.getColumnIndex("order"));
            playlistManager.removeMember(playlistId, order);
            refreshTracks();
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
        return new PlaylistTrackAdapter(getActivity(), null, this) {
            @Override
            protected boolean showsTrackNumber() {
                return true;
            }
        };
    }
}
