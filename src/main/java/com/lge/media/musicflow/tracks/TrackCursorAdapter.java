/*
 * Binds MediaStore audio cursor rows to track list rows. createHolder builds TrackViewHolders, and
 * bindCursorRow casts each holder to that type and fills in the title, artist, duration and
 * selection state, so the two must stay matched.
 */
package com.lge.media.musicflow.tracks;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter.ItemViewHolder;
import com.lge.media.musicflow.MediaListAdapter.TrackViewHolder;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public class TrackCursorAdapter extends CursorMediaAdapter {

    public TrackCursorAdapter(Context context, Cursor cursor, ItemViewHolder.ItemListener itemListener) {
        super(context, cursor, itemListener);
    }

    @Override
    public ItemViewHolder createHolder(ViewGroup parent) {
        return createTrackHolder(parent);
    }

    public void bindTrack(TrackViewHolder holder, Cursor cursor) {
        // The cursor position is the adapter index used for the row's selection state.
        final int index = cursor.getPosition();

        // Track rows never show cover art.
        holder.coverArt.setVisibility(View.GONE);
        // bind title
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        holder.title.setText(title);
        updateRowSelection(holder, index);

        // bind subtitle
        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        // A null artist or MediaStore's unknown marker shows the localized unknown-artist string
        // instead.
        if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
            artist = getContext().getResources().getString(R.string.artist_unknown);
        }
        holder.subtitle.setText(artist);

        // bind duration
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        // The visible text uses the short duration format; screen readers get the localized
        // wording.
        holder.desc.setText(DeviceUtils.formatDuration(duration));
        holder.desc.setContentDescription(DeviceUtils.formatDurationLocalized(context, duration));

        // bind selection state
        bindSelectionState(holder, index, true, false);
    }

    @Override
    public void bindCursorRow(ItemViewHolder holder, Cursor cursor) {
        bindTrack((TrackViewHolder) holder, cursor);
    }

    public TrackViewHolder createTrackHolder(ViewGroup parent) {
        // Uses the inflater and item listener held by the base adapter.
        return TrackViewHolder.create(inflater, parent, itemListener);
    }
}
