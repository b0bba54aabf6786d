/*
 * Cursor adapter that fills each song row from a MediaStore audio cursor: title, artist, formatted
 * duration and album cover, plus the row's selection state. It creates TrackViewHolder rows, which
 * bindCursorRow relies on when it casts the holder.
 */
package com.lge.media.musicflow.artists.albums.songs;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.util.DeviceUtils;

public class SongsAdapter extends CursorMediaAdapter {
    private static final String TAG = "b";

    public SongsAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener itemListener) {
        super(context, cursor, itemListener);
    }

    @Override
    public MediaListAdapter.ItemViewHolder createHolder(ViewGroup parent) {
        return createViewHolder(parent);
    }

    public void bindSongRow(MediaListAdapter.TrackViewHolder holder, Cursor cursor) {
        // The cursor's current position serves as the row position for the selection calls.
        int position = cursor.getPosition();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
        updateRowSelection(holder, position);
        holder.subtitle.setText(cursor.getString(cursor.getColumnIndex("artist")));
        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        holder.desc.setText(DeviceUtils.formatDuration(duration));
        // The visible text is the short formatted duration, while the content description gets the
        // localized form read out by screen readers.
        holder.desc.setContentDescription(DeviceUtils.formatDurationLocalized(this.context, duration));
        loadCover(getContext(), holder.coverArt, Uri.parse(cursor.getString(cursor.getColumnIndex("album_art"))), TAG);
        bindSelectionState(holder, position, true, false);
    }

    @Override
    public void bindCursorRow(MediaListAdapter.ItemViewHolder holder, Cursor cursor) {
        bindSongRow((MediaListAdapter.TrackViewHolder) holder, cursor);
    }

    public MediaListAdapter.TrackViewHolder createViewHolder(ViewGroup parent) {
        return MediaListAdapter.TrackViewHolder.create(this.inflater, parent, this.itemListener);
    }
}
