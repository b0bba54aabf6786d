/*
 * Adapts a cursor of discovered media servers to list rows that show each server's name and icon.
 * createHolder always builds a ContentsViewHolder, which is what lets bindCursorRow cast every
 * holder to that type before bindServerView fills it from the cursor's "title" and "album_art"
 * columns.
 */
package com.lge.media.musicflow.upnp.mediaservers;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;

public class MediaServerAdapter extends CursorMediaAdapter {
    private static final String TAG = "b";

    public MediaServerAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener itemListener) {
        super(context, cursor, itemListener);
    }

    @Override
    public MediaListAdapter.ItemViewHolder createHolder(ViewGroup viewGroup) {
        return this.createServerHolder(viewGroup);
    }

    public void bindServerView(MediaListAdapter.ContentsViewHolder contentsViewHolder, Cursor cursor) {
        contentsViewHolder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
        String albumArt = cursor.getString(cursor.getColumnIndex("album_art"));
        // Remote icons are loaded from their URL, other icons fall back to the app's drawables
        RequestCreator imageRequest = albumArt != null && albumArt.startsWith("http://") ? Picasso.with(this.getContext()).load(albumArt).placeholder(R.drawable.ic_wizard_dms_normal).error(R.drawable.ic_wizard_dms_normal) : (albumArt != null ? Picasso.with(this.getContext()).load(R.drawable.ic_launcher) : Picasso.with(this.getContext()).load(R.drawable.ic_wizard_dms_normal));
        // fit() scales the chosen image to the coverArt view's size, so the request waits until
        // that view has been measured.
        imageRequest.fit().into(contentsViewHolder.coverArt);
    }

    @Override
    public void bindCursorRow(MediaListAdapter.ItemViewHolder itemViewHolder, Cursor cursor) {
        this.bindServerView((MediaListAdapter.ContentsViewHolder)itemViewHolder, cursor);
    }

    public MediaListAdapter.ContentsViewHolder createServerHolder(ViewGroup viewGroup) {
        return MediaListAdapter.ContentsViewHolder.create(this.inflater, viewGroup, this.itemListener);
    }
}
