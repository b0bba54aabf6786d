/*
 * Binds one genre member per row: title, artist, short and localized duration, and cover art.
 * Selection is keyed by the cursor position. The base adapter calls createHolder and
 * bindCursorRow, which forward to newViewHolder and bindTrackView.
 */
package com.lge.media.musicflow.genres.members;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.util.DeviceUtils;

public class GenreMembersAdapter extends CursorMediaAdapter {
	
	private static final String TAG = "b";
	
	public GenreMembersAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener listener) {
		super(context, cursor, listener);
	}

	@Override
	public ItemViewHolder createHolder(ViewGroup group) {
		return newViewHolder(group);
	}
	
	public void bindTrackView(TrackViewHolder holder, Cursor cursor) {
		// The cursor position is also the list position used for updateRowSelection and the selection
		// state.
		int position = cursor.getPosition();
		holder.title.setText(cursor.getString(cursor.getColumnIndex(
				MediaStore.Audio.Genres.Members.TITLE)));
		updateRowSelection(holder, position);
		
		holder.subtitle.setText(cursor.getString(cursor.getColumnIndex(
				MediaStore.Audio.Genres.Members.ARTIST)));
        
		long duration = cursor.getLong(cursor.getColumnIndex(
				MediaStore.Audio.Genres.Members.DURATION));
		// The short format is displayed, while the localized form becomes the content description.
		holder.desc.setText(DeviceUtils.formatDuration(duration));
		holder.desc.setContentDescription(DeviceUtils
				.formatDurationLocalized(context, duration));
        
        // The art URI comes from an "album_art" column, so the bound cursor must include it. It is
        // loaded into the cover view together with TAG.
        Uri artUri = Uri.parse(cursor.getString(cursor.getColumnIndex(
        		"album_art")));
		loadCover(getContext(), holder.coverArt, artUri, TAG);

		// The row's selection state is applied last, after its content is set.
		bindSelectionState(holder, position, true, false);
	}

	@Override
	public void bindCursorRow(ItemViewHolder holder, Cursor cursor) {
		bindTrackView((TrackViewHolder) holder, cursor);
	}

	public TrackViewHolder newViewHolder(ViewGroup group) {
		// Unlike GenreAdapter, cover and description stay visible here, since track rows show
		// both.
		return TrackViewHolder.create(inflater, group, itemListener);
	}
}
