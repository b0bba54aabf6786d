/*
 * Shows a list of audio items as track rows with title, artist, duration, album art and selection
 * state, on top of SelectableMediaAdapter. createHolder always makes a TrackViewHolder, and that
 * is why bindItemHolder can cast every holder to one. Each item at a bound position must be an
 * AudioItem, or the cast in bindSongHolder fails.
 */
package com.lge.media.musicflow.musiccover;

import android.content.Context;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.lge.media.musicflow.MediaListAdapter.ItemViewHolder;
import com.lge.media.musicflow.MediaListAdapter.TrackViewHolder;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SelectableMediaAdapter;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.List;

public class OnlineServiceAdapter extends SelectableMediaAdapter {
	private static final String TAG = "e";

	public OnlineServiceAdapter(Context context, List items, ItemViewHolder.ItemListener listener) {
		super(context, items, listener);
	}

	@Override
	protected ItemViewHolder createHolder(ViewGroup parent) {
		return createSongHolder(parent);
	}

	protected void bindSongHolder(int position, TrackViewHolder holder) {
		AudioItem item = (AudioItem) getItems().get(position);		
		holder.title.setText(item.getTitle());

		updateRowSelection(holder, position);

		String artist = item.getArtist();
		// A null artist and MediaStore's unknown marker both fall back to the app's localized
		// unknown-artist string.
		if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
			artist = getContext().getResources().getString(R.string.artist_unknown);
		}
		holder.subtitle.setText(artist);
		// The visible text uses the short duration format, while the content description read by
		// accessibility services gets a localized wording of the same duration.
		holder.desc.setText(DeviceUtils.formatDuration(item.getDuration()));
		holder.desc.setContentDescription(DeviceUtils.formatDurationLocalized(context, item.getDuration()));

		// Album art
		AlbumArtUtils.loadAlbumArt(getContext(), holder.coverArt, item.getArtUri(), TAG);

		// Selection
		bindSelectionState(holder, position, true, false);
	}

	@Override
	protected void bindItemHolder(int position, ItemViewHolder holder) {
		bindSongHolder(position, (TrackViewHolder)holder);
	}

	protected TrackViewHolder createSongHolder(ViewGroup parent) {
		return TrackViewHolder.create(inflater, parent, itemListener);
	}
}
