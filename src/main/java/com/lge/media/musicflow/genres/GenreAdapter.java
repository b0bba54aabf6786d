/*
 * Binds rows of a genre cursor to track-style list rows. The title shows the genre name, the
 * subtitle shows a plural song count, and the cover art and description views are hidden. The base
 * adapter calls createHolder and bindCursorRow, which forward to newViewHolder and bindGenreView.
 */
package com.lge.media.musicflow.genres;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;

public class GenreAdapter extends CursorMediaAdapter {

	public GenreAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener listener) {
		super(context, cursor, listener);
	}

	@Override
	public ItemViewHolder createHolder(ViewGroup group) {
		return newViewHolder(group);
	}

	public void bindGenreView(TrackViewHolder holder, Cursor cursor) {
		String name = cursor.getString(cursor.getColumnIndex(
				MediaStore.Audio.Genres.NAME));
		// A null or empty genre name falls back to the genre_unknown string, and that same text is
		// used in the overflow button's content description below.
		if (name == null || name.isEmpty()) {
			name = getContext().getResources().getString(R.string.genre_unknown);
		}
		holder.title.setText(name);
		// The count is read from the "_count" column. getQuantityString picks the plural form from
		// count and formats count into it, so 1 and 5 can give different wordings.
		int count = cursor.getInt(cursor.getColumnIndex("_count"));
		
		holder.subtitle.setText(getContext().getResources()
				.getQuantityString(R.plurals.number_of_songs, count, count));
		
		// The overflow button is shown only while the base class's cursorEnabled flag is set, and
		// it is kept non-focusable.
		if (cursorEnabled) {
			holder.overflowButton.setVisibility(View.VISIBLE);
			holder.overflowButton.setFocusable(false);
			holder.overflowButton.setContentDescription(context
					.getString(R.string.label_option, name));
		} else {
			holder.overflowButton.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Genre rows have no art or duration, so the cover and description views are hidden once, when
	 * the holder is created.
	 */
	public TrackViewHolder newViewHolder(ViewGroup group) {
		TrackViewHolder holder = TrackViewHolder.create(inflater, group, itemListener);
		holder.coverArt.setVisibility(View.GONE);
		holder.desc.setVisibility(View.GONE);
		return holder;
	}

	@Override
	public void bindCursorRow(ItemViewHolder holder, Cursor cursor) {
		bindGenreView((TrackViewHolder) holder, cursor);
	}
}
