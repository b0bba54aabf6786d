/*
 * Binds rows of a MediaStore audio cursor to track list holders: title, artist, formatted duration
 * with a spoken form, album art and selection state. createHolder always yields a TrackViewHolder,
 * which the cast in bindCursorRow relies on.
 */
package com.lge.media.musicflow.tracks2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.util.DeviceUtils;

public class TrackCursorAdapter extends CursorMediaAdapter {
    private static final String TAG = "b";
    public TrackCursorAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener itemListener) {
        super(context, cursor, itemListener);
    }

    @Override
    public MediaListAdapter.ItemViewHolder createHolder(ViewGroup parent) {
        return inflateHolder(parent);
    }

    public void bindTrack(MediaListAdapter.TrackViewHolder holder, Cursor cursor) {
        int position = cursor.getPosition();
        // Columns are looked up by name for every row. The cursor's projection must therefore
        // include title, artist, duration and album art.
        holder.title.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        updateRowSelection(holder, position);
        holder.subtitle.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        holder.desc.setText(DeviceUtils.formatDuration(duration));
        holder.desc.setContentDescription(DeviceUtils.formatDurationLocalized(context, duration));
        String albumArtString = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        // Uri.parse needs a non-null string, so each row must carry an album-art value.
        Uri albumArtUri = Uri.parse(albumArtString);
        loadCover(getContext(), holder.coverArt, albumArtUri, TAG);
        bindSelectionState(holder, position, true, false);
    }
    @Override
    public void bindCursorRow(MediaListAdapter.ItemViewHolder holder, Cursor cursor) {
        bindTrack((MediaListAdapter.TrackViewHolder)holder, cursor);
    }

    public MediaListAdapter.TrackViewHolder inflateHolder(ViewGroup viewGroup) {

        return MediaListAdapter.TrackViewHolder.create(inflater, viewGroup, itemListener);
    }
}
