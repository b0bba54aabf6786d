/*
 * Binds each row of the play queue, which PlaybackService2 holds statically, to a track view
 * holder. It keeps no list of its own: getItems and bindItem read PlaybackService2.getPlaylist()
 * on every call. Each row shows the title, the artist with a localized fallback, cover art, the
 * duration and its spoken form, and the row's selection state.
 */
package com.lge.media.musicflow.playlists.nowplaying;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SelectableMediaAdapter;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.List;

public class NowPlayingAdapter extends SelectableMediaAdapter {

    private static final String TAG = "a";

    public NowPlayingAdapter(Context context,
                             MediaListAdapter.ItemViewHolder.ItemListener listener) {
        super(context, listener);
    }

    @Override
    public MediaListAdapter.ItemViewHolder createHolder(ViewGroup parent) {
        return createViewHolder(parent);
    }

    /**
     * The position indexes straight into the live queue, so it must be below the queue's size at
     * bind time or list.get throws.
     */
    public void bindItem(int position, MediaListAdapter.TrackViewHolder holder) {
        List<AudioItem> list = PlaybackService2.getPlaylist();
        AudioItem item = list.get(position);
        holder.title.setText(item.getTitle());
        updateRowSelection(holder, position);
        String artist = item.getArtist();
        // A null artist and the literal "<unknown>" both fall back to the localized artist_unknown
        // string.
        if (artist == null || artist.equals("<unknown>")) {
            artist = getContext().getResources().getString(R.string.artist_unknown);
        }
        holder.subtitle.setText(artist);
        Uri artUri = item.getArtUri();
        AlbumArtUtils.loadAlbumArt(getContext(), holder.coverArt, artUri, TAG);
        long duration = item.getDuration();
        holder.desc.setText(DeviceUtils.formatDuration(duration));
        // The content description uses the localized duration form, so screen readers do not read
        // the compact text shown on screen.
        holder.desc.setContentDescription(DeviceUtils.formatDurationLocalized(context, duration));
        bindSelectionState(holder, position, true, true);
    }

    @Override
    public void bindItemHolder(int position, MediaListAdapter.ItemViewHolder holder) {
        // The cast holds because createHolder always builds holders through
        // TrackViewHolder.create.
        bindItem(position, (MediaListAdapter.TrackViewHolder) holder);
    }

    public MediaListAdapter.TrackViewHolder createViewHolder(ViewGroup parent) {
        return MediaListAdapter.TrackViewHolder.create(inflater, parent, itemListener);
    }

    @Override
    public List<AudioItem> getItems() {
        return PlaybackService2.getPlaylist();
    }
}
