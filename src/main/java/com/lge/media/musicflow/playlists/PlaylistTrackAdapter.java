/*
 * Binds playlist cursor rows into track view holders: title, artist, a formatted and a spoken
 * duration, and cover art, plus the selection state. Columns are looked up by name for each row,
 * so the cursor must carry the playlist column names.
 */
package com.lge.media.musicflow.playlists;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.util.DeviceUtils;

public class PlaylistTrackAdapter extends CursorMediaAdapter {

    /**
     * Passed to loadCover as its tag.
     */
    private static final String TAG = "d";

    public PlaylistTrackAdapter(Context context, Cursor cursor, ItemViewHolder.ItemListener itemListener) {
        super(context, cursor, itemListener);
    }

    @Override
    public ItemViewHolder createHolder(ViewGroup parent) {
        return createViewHolder(parent);
    }

    public void bindViewHolder(TrackViewHolder holder, Cursor cursor) {
        final int position = cursor.getPosition();
        int colIndexTitle = cursor.getColumnIndex("title");

        holder.title.setText(cursor.getString(colIndexTitle));

        // Selection is applied using the cursor position, so holder and cursor row must match.
        updateRowSelection(holder, position);

        int colIndexArtist = cursor.getColumnIndex("artist");

        holder.subtitle.setText(cursor.getString(colIndexArtist));

        int colIndexDuration = cursor.getColumnIndex("duration");
        final long duration = cursor.getLong(colIndexDuration);
        holder.desc.setText(DeviceUtils.formatDuration(duration));
        holder.desc.setContentDescription(DeviceUtils.formatDurationLocalized(context, duration));

        int colIndexAlbumArt = cursor.getColumnIndex("album_art");
        // Null album art becomes an empty URI instead of reaching Uri.parse as null.
        Uri uri = Uri.parse(cursor.getString(colIndexAlbumArt) != null ? cursor.getString(colIndexAlbumArt) : "");
        loadCover(getContext(), holder.coverArt, uri, TAG);
        bindSelectionState(holder, position, true, showsTrackNumber());
    }

    @Override
    public void bindCursorRow(ItemViewHolder holder, Cursor cursor) {
        bindViewHolder((TrackViewHolder) holder, cursor);
    }

    public TrackViewHolder createViewHolder(ViewGroup parent) {
        return TrackViewHolder.create(inflater, parent, itemListener);
    }

    /**
     * Subclasses may override this; it is passed to bindSelectionState, and false here hides track
     * numbers.
     */
    protected boolean showsTrackNumber() {
        return false;
    }
}
