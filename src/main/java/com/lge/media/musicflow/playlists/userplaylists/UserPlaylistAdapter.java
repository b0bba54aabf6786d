/*
 * Binds one list row per user playlist from a database cursor, with the playlist name as the title
 * and a pluralized song count as the subtitle. The count comes from a separate ORMLite count query
 * on the member table each time a row is bound. Holders are track-style view holders with the
 * cover art and description hidden.
 */
package com.lge.media.musicflow.playlists.userplaylists;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.playlists.userplaylists.members.UserPlaylistMember;

import java.sql.SQLException;

public class UserPlaylistAdapter extends CursorMediaAdapter {

    private PlaylistsDbHelper dbHelper;

    private boolean showDetails = true;

    public UserPlaylistAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener itemListener) {
        super(context, cursor, itemListener);
        // ORMLite's OpenHelperManager reference-counts the helper, and this adapter takes one
        // reference here.
        this.dbHelper = OpenHelperManager.getHelper(context, PlaylistsDbHelper.class);
    }

    /**
     * Counts the member rows whose playlist_id matches. If the query throws, the error is printed
     * and 0 is returned, so the row shows zero songs.
     */
    protected int countMembers(long playlistId) {
        long count = 0;
        try {
            QueryBuilder<UserPlaylistMember, Long> qb = dbHelper
                    .getUserPlaylistMemberDao().queryBuilder();
            qb.where().eq("playlist_id", playlistId);
            count = qb.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) count;
    }

    @Override
    public MediaListAdapter.ItemViewHolder createHolder(ViewGroup parent) {
        return createItemHolder(parent);
    }

    @Override
    public void bindCursorRow(MediaListAdapter.ItemViewHolder holder, Cursor row) {
        // The cast holds because createHolder builds every holder as a TrackViewHolder through
        // createItemHolder.
        bindItem((MediaListAdapter.TrackViewHolder) holder, row);
    }

    public void bindItem(MediaListAdapter.TrackViewHolder holder, Cursor cursor) {
        int pos = cursor.getPosition();
        bindSelectionState(holder, pos, true, this.showDetails);
        holder.title.setText(cursor.getString(cursor.getColumnIndex("name")));
        long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
        int numberofSongs = 0;
        // A negative id skips the query and leaves the count at 0.
        if (playlistId >= 0) {
            numberofSongs = countMembers(playlistId);
        }

        // The count both picks the plural form and fills its format argument, so 1 gives the
        // singular text and 7 gives the plural one.
        holder.subtitle.setText(getContext().getResources().getQuantityString(
                R.plurals.number_of_songs, numberofSongs, numberofSongs));
    }

    public MediaListAdapter.TrackViewHolder createItemHolder(
            ViewGroup parent) {
        MediaListAdapter.TrackViewHolder holder = MediaListAdapter.TrackViewHolder.create(
                this.inflater, parent, this.itemListener);
        holder.coverArt.setVisibility(View.GONE);
        holder.desc.setVisibility(View.GONE);
        return holder;
    }
}
