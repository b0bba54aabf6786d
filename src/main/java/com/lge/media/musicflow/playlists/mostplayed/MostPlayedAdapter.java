package com.lge.media.musicflow.playlists.mostplayed;

import android.content.Context;
import android.database.Cursor;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.playlists.PlaylistTrackAdapter;
import com.lge.media.musicflow.util.DeviceUtils;

public class MostPlayedAdapter extends PlaylistTrackAdapter {
    private static final String TAG = "a";

    public MostPlayedAdapter(Context context, Cursor c, ItemViewHolder.ItemListener listener) {
        super(context, c, listener);
    }

    @Override
    public void bindViewHolder(MediaListAdapter.TrackViewHolder holder, Cursor c) {
        super.bindViewHolder(holder, c);

        int idxDuration = c.getColumnIndex("duration");
        long duration = c.getLong(idxDuration);
        int idxPlayCount = c.getColumnIndex("play_count");
        int playCount = c.getInt(idxPlayCount);

        // The count is passed twice: once to pick the plural form, once as the format argument.
        holder.desc.setText(holder.desc.getText() + "\n" +
                getContext().getResources().getQuantityString(R.plurals.playlist_played_times, playCount, playCount));
        // The spoken text uses the localized duration instead of the visible description, followed
        // by the same play-count line.
        holder.desc.setContentDescription(DeviceUtils.formatDurationLocalized(context, duration) + "\n" +
                getContext().getResources().getQuantityString(R.plurals.playlist_played_times, playCount, playCount));
    }
}
