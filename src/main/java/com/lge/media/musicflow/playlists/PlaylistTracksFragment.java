/*
 * Abstract list fragment for a stored playlist's tracks. A PlaylistTrackAdapter shows cursor rows,
 * and this fragment also acts as the Converter that turns each row into an AudioItem. Tapping a
 * row outside action mode plays the whole list from that position; inside action mode the base
 * class handles the tap. Subclasses get the DB helper from onCreate, plus getCheckedTrackIds and
 * refreshTracks for editing rows.
 */
package com.lge.media.musicflow.playlists;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.Converter;
import com.lge.media.musicflow.ItemsProvider;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.TrackIdItem;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyAccountManager;
import com.lge.media.musicflow.playback.PlaybackService2;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Tracks.
 */
public abstract class PlaylistTracksFragment extends CursorMediaFragment implements Converter<Cursor, AudioItem>, ItemsProvider {

    /**
     * Null until onCreate obtains it from ORMLite's OpenHelperManager.
     */
    private PlaylistsDbHelper dbHelper;

    public PlaylistTracksFragment() {
    }

    @Override
    protected boolean canDeleteItems() {
        return true;
    }

    @Override
    public CursorMediaAdapter newAdapter() {
        return createTrackAdapter();
    }

    @Override
    public AudioItem convert(Cursor cursor) {
        int mediaIdColumn = cursor.getColumnIndex("media_id");
        int titleColumn = cursor.getColumnIndex("title");
        int artistColumn = cursor.getColumnIndex("artist");
        int albumColumn = cursor.getColumnIndex("album");
        int albumIdColumn = cursor.getColumnIndex("album_id");
        int durationColumn = cursor.getColumnIndex("duration");
        int albumArtColumn = cursor.getColumnIndex("album_art");
        int dataColumn = cursor.getColumnIndex("data");
        int sizeColumn = cursor.getColumnIndex("size");
        int mimeTypeColumn = cursor.getColumnIndex("mime_type");
        int sourceColumn = cursor.getColumnIndex("source");
        int cpTypeColumn = cursor.getColumnIndex("cp_type");

        int source = cursor.getInt(sourceColumn);
        AudioItem audioItem = null;
        if (source == 0) {
            audioItem = new AudioItem(cursor.getLong(mediaIdColumn),
                    cursor.getString(titleColumn),
                    cursor.getString(albumColumn),
                    Uri.parse(cursor.getString(albumArtColumn) != null ? cursor.getString(albumArtColumn) : ""),
                    cursor.getString(artistColumn),
                    cursor.getLong(durationColumn),
                    cursor.getLong(albumIdColumn),
                    Uri.parse(cursor.getString(dataColumn) != null ? cursor.getString(dataColumn) : ""),
                    cursor.getLong(sizeColumn),
                    cursor.getString(mimeTypeColumn));
        } else {
            int cpType = cursor.getInt(cpTypeColumn);
            if (cpType == 3) {
                // Needs an attached activity, since getActivity is passed in.
                RhapsodyAccountManager rhapsodyAccountManager = RhapsodyAccountManager.getInstance(
                        getActivity());
                audioItem = new TrackIdItem(
                        cursor.getString(titleColumn),
                        cursor.getString(albumColumn),
                        Uri.parse(cursor.getString(albumArtColumn) != null ? cursor.getString(albumArtColumn) : ""),
                        cursor.getString(artistColumn),
                        cursor.getLong(durationColumn),
                        "TRACK",
                        rhapsodyAccountManager.getLoginId(),
                        rhapsodyAccountManager.getLoginPassword(),
                        rhapsodyAccountManager.getCobrandIdEncoded(),
                        "",
                        rhapsodyAccountManager.getAccountType(),
                        "1001",
                        Uri.parse(cursor.getString(dataColumn) != null ? cursor.getString(dataColumn) : ""));
            } else {
                audioItem = new AudioItem(cursor.getLong(mediaIdColumn),
                        cursor.getString(titleColumn),
                        cursor.getString(albumColumn),
                        Uri.parse(cursor.getString(albumArtColumn) != null ? cursor.getString(albumArtColumn) : ""),
                        cursor.getString(artistColumn),
                        cursor.getLong(durationColumn),
                        cursor.getLong(albumIdColumn),
                        Uri.parse(cursor.getString(dataColumn) != null ? cursor.getString(dataColumn) : ""),
                        cursor.getLong(sizeColumn),
                        cursor.getString(mimeTypeColumn),
                        cursor.getInt(sourceColumn),
                        cursor.getInt(cpTypeColumn));

            }
        }
        return audioItem;
    }

    @Override
    public List<AudioItem> getItems() {
        return ((PlaylistTrackAdapter) adapter).getItems();
    }

    @Override
    public void onItemClick(View view, final int position, long id) {
        // Outside action mode the tap plays the adapter's current list starting at the tapped
        // index; inside it, the base class handles the tap.
        if (actionMode == null) {
            final List<AudioItem> items = ((PlaylistTrackAdapter) adapter).getItems();
            ((MediaBaseActivity) getActivity()).playTrack(items, position);
        } else {
            super.onItemClick(view, position, id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ORMLite counts each getHelper call as one use of its shared helper.
        dbHelper = OpenHelperManager.getHelper(getActivity(), PlaylistsDbHelper.class);
    }

    @Override
    public MediaListAdapter createAdapter() {
        return createTrackAdapter();
    }

    @Override
    protected int getMenuResId() {
        return R.menu.item_user_playlist_member;
    }

    /**
     * Starts with a null cursor, and a new adapter is built on each call from either newAdapter or
     * createAdapter.
     */
    public PlaylistTrackAdapter createTrackAdapter() {
        return new PlaylistTrackAdapter(getActivity(), null, this);
    }

    /**
     * Collects the database "_id" of each selected row, not its media id. The value from
     * getCursorAt(i) is used as a cursor on row i.
     */
    protected List<Long> getCheckedTrackIds() {
        List<Long> selectedTracks = new ArrayList<Long>();
        List<AudioItem> itemList = ((PlaylistTrackAdapter) adapter).getItems();
        for (int i = 0;i < itemList.size();i++) {
            if (itemList.get(i).isSelected()) {
                // Relies on item index i and cursor row i being the same track.
                Cursor cursor = (Cursor)((PlaylistTrackAdapter) adapter).getCursorAt(i);

                int colIndexId = cursor.getColumnIndex("_id");
                selectedTracks.add(cursor.getLong(colIndexId));
            }
        }
        return selectedTracks;
    }

    protected PlaylistsDbHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * The popup is dismissed first because the rows it refers to may change. The cursor is
     * requeried before loadItems, so the item list matches it. Then the playing row is marked
     * again.
     */
    protected void refreshTracks() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        Cursor cursor = ((PlaylistTrackAdapter) adapter).getCursor();
        if (cursor != null) {
            cursor.requery();
        }
        ((PlaylistTrackAdapter) adapter).loadItems(this);

        // Marks the playing row again after the list is reloaded.
        onPlaybackTrackChanged(PlaybackService2.getCurrentIndex());
    }
}
