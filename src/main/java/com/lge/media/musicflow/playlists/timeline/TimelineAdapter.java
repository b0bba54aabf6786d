/*
 * Extends the playlist-track row binding for the play-history list. Under whatever the superclass
 * put in desc, it adds how long ago the row's play_time was, and it rebuilds the content
 * description from the localized duration plus that same relative time.
 */
package com.lge.media.musicflow.playlists.timeline;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.playlists.PlaylistTrackAdapter;
import com.lge.media.musicflow.util.DeviceUtils;

public class TimelineAdapter extends PlaylistTrackAdapter {

    private static final String TAG = "a";


    public TimelineAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener listener) {
        super(context, cursor, listener);
    }

    @Override
    public void bindViewHolder(MediaListAdapter.TrackViewHolder holder, Cursor cursor) {
        super.bindViewHolder(holder, cursor);
        // The duration column is read only for the spoken description; play_time is read from the
        // timeline table's own column.
        int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        long durationMsec = cursor.getLong(durationIndex);
        long now = System.currentTimeMillis();
        int playTimeIndex = cursor.getColumnIndex("play_time");
        long playTime = cursor.getLong(playTimeIndex);
        // MINUTE_IN_MILLIS is the smallest unit shown, so plays less than a minute ago are
        // reported at minute resolution.
        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(playTime, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.desc.setText(holder.desc.getText() + "\n" + relativeTime);
        holder.desc.setContentDescription(
                DeviceUtils.formatDurationLocalized(context, durationMsec)
                        + "\n"
                        + relativeTime
        );
    }
}
