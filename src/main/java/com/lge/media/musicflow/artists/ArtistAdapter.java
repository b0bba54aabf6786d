/*
 * Binds artist rows from a cursor into track-style holders whose description line is hidden. Each
 * row shows the artist name, a pluralised song count, an overflow button only while cursorEnabled
 * is set, and a cover loaded from the row's album_art column. That column must exist and hold a
 * non-null string for every row.
 */
package com.lge.media.musicflow.artists;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;

public class ArtistAdapter extends CursorMediaAdapter {
    private static final String TAG = "b";

    public ArtistAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener itemListener) {
        super(context, cursor, itemListener);
    }

    @Override
    public MediaListAdapter.ItemViewHolder createHolder(ViewGroup parent) {
        // Delegates so the base class always receives a TrackViewHolder, which bindCursorRow later
        // casts back.
        return createViewHolder(parent);
    }

    public MediaListAdapter.TrackViewHolder createViewHolder(ViewGroup parent) {
        MediaListAdapter.TrackViewHolder viewHolder = MediaListAdapter.TrackViewHolder.create(inflater, parent, itemListener);
        // Hidden once at creation, since artist rows use only the title and subtitle lines.
        viewHolder.desc.setVisibility(View.GONE);
        return viewHolder;
    }

    @Override
    public void bindCursorRow(MediaListAdapter.ItemViewHolder holder, Cursor cursor) {
        bindArtist((MediaListAdapter.TrackViewHolder) holder, cursor);
    }

    public void bindArtist(MediaListAdapter.TrackViewHolder holder, Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
        holder.title.setText(title);
        int numberOfTracks = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
        // The count selects the plural form and also fills the placeholder: 1 track gives the
        // "one" form, 12 gives the "other" form formatted with 12.
        holder.subtitle.setText(getContext().getResources().getQuantityString(R.plurals.number_of_songs, numberOfTracks, numberOfTracks));
        // cursorEnabled is checked at bind time, so a change only shows as rows are bound again.
        if (cursorEnabled) {
            holder.overflowButton.setVisibility(View.VISIBLE);
            // Keep the overflow button out of focus traversal.
            holder.overflowButton.setFocusable(false);
            // The content description names the artist, so each row's option button is announced
            // distinctly.
            holder.overflowButton.setContentDescription(context.getString(R.string.label_option, title));
        } else {
            holder.overflowButton.setVisibility(View.GONE);
        }
        // Uri.parse requires a non-null album_art value.
        final Uri albumArtUri = Uri.parse(
                cursor.getString(cursor.getColumnIndex("album_art")));
        loadCover(getContext(), holder.coverArt, albumArtUri, TAG);
    }
}
