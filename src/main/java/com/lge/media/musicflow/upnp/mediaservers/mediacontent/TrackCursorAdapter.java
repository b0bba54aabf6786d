/*
 * Binds cursor rows of a media server listing to RecyclerView rows, and each row's "key_type"
 * column picks the layout. getItemViewType reads that column, and onCreateViewHolder passes the
 * type to createItemHolder. bindCursorRow then fills whichever holder came back: type 0 becomes a
 * folder row and any other value a track row. Track rows read the title, artist, duration and
 * album_art columns. They leave selection display to the inherited updateRowSelection and
 * bindSelectionState.
 */
package com.lge.media.musicflow.upnp.mediaservers.mediacontent;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.MediaListAdapter;

public class TrackCursorAdapter extends CursorMediaAdapter {
    private static final String TAG = "b";

    public TrackCursorAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener listener) {
        super(context, cursor, listener);
    }

    public MediaListAdapter.ItemViewHolder createDefaultHolder(ViewGroup parent) {
        return createHolder(parent);
    }

    @Override
    public MediaListAdapter.ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Only 0 makes a folder row; every other value, including unexpected ones, builds a track
        // holder.
        switch (viewType) {
            case 0:
                return MediaListAdapter.ContentsViewHolder.create(inflater, parent, itemListener);
            default:
                return MediaListAdapter.TrackViewHolder.create(inflater, parent, itemListener);
        }
    }

    @Override
    public void bindCursorRow(MediaListAdapter.ItemViewHolder holder, Cursor cursor) {
        final int position = cursor.getPosition();

        // Binding dispatches on the holder's class rather than re-reading key_type, so it always
        // matches whatever createItemHolder produced.
        if (holder instanceof MediaListAdapter.ContentsViewHolder) {
            MediaListAdapter.ContentsViewHolder contentsHolder = (MediaListAdapter.ContentsViewHolder) holder;
            contentsHolder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
            // Folders always show the same bundled folder icon; no per-row art is read for them.
            Picasso.with(getContext()).load(R.drawable.ic_global_list_folder_normal).fit().into(contentsHolder.coverArt);
        } else {
            MediaListAdapter.TrackViewHolder trackholder = (MediaListAdapter.TrackViewHolder) holder;
            trackholder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
            updateRowSelection(trackholder, position);
            trackholder.subtitle.setText(cursor.getString(cursor.getColumnIndex("artist")));
            long duration = cursor.getLong(cursor.getColumnIndex("duration"));
            // The same duration value feeds formatDuration for the visible text and
            // formatDurationLocalized for the spoken description.
            trackholder.desc.setText(DeviceUtils.formatDuration(duration));
            trackholder.desc.setContentDescription(DeviceUtils.formatDurationLocalized(context, duration));
            String coverArt = cursor.getString(cursor.getColumnIndex("album_art"));
            // A null album_art becomes a null Uri, which is passed to loadCover as is.
            Uri cover = (coverArt != null ? Uri.parse(coverArt) : null);
            loadCover(getContext(), trackholder.coverArt, cover, TAG);
            bindSelectionState(trackholder, position,true,false);
        }
    }

    public MediaListAdapter.TrackViewHolder createHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the row's own data, so the cursor must expose an integer
        // key_type column for every position.
        Cursor item = (Cursor) getCursorAt(position);
        return item.getInt(item.getColumnIndex("key_type"));
    }

    @Override
    public MediaListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }
}
