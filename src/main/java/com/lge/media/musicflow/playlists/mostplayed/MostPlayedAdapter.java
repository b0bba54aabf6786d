/*
 * Track adapter for the most-played list: after the base binding, it appends a localized "played N
 * times" line to each row's description and sets the row's accessibility text to the localized
 * duration followed by the same line.
 */
package com.lge.media.musicflow.playlists.mostplayed;

import android.content.Context;
import android.database.Cursor;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.playlists.PlaylistTrackAdapter;
import com.lge.media.musicflow.util.DeviceUtils;

public class MostPlayedAdapter extends PlaylistTrackAdapter {
    private static final String TAG = "a";

    public MostPlayedAdapter(Context context, Cursor cursor, ItemViewHolder.ItemListener listener) {
        super(context, cursor, listener);
    }

    @Override
    public void bindViewHolder(MediaListAdapter.TrackViewHolder holder, Cursor cursor) {
        super.bindViewHolder(holder, cursor);

        // Both columns must exist in the cursor; getColumnIndex returns -1 for a missing one and
        // the following get call then fails.
        int idxDuration = cursor.getColumnIndex("duration");
        long duration = cursor.getLong(idxDuration);
        int idxPlayCount = cursor.getColumnIndex("play_count");
        int playCount = cursor.getInt(idxPlayCount);

        // getQuantityString picks the plural form from playCount and also uses it as the format
        // argument, so a count of 1 and a count of 3 can get different wording.
        holder.desc.setText(holder.desc.getText() + "\n" +
                getContext().getResources().getQuantityString(R.plurals.playlist_played_times, playCount, playCount));
        // Screen readers get the duration plus play count here instead of the visible description
        // text.
        holder.desc.setContentDescription(DeviceUtils.formatDurationLocalized(context, duration) + "\n" +
                getContext().getResources().getQuantityString(R.plurals.playlist_played_times, playCount, playCount));
    }
}
