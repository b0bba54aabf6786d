/*
 * Binds rows from a MediaStore albums cursor into album grid holders. createHolder builds an
 * AlbumViewHolder, and bindCursorRow reads the album id, name, artist and art path from the row,
 * then loads the cover. The cursor must contain each of those columns.
 */
package com.lge.media.musicflow.albums;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.util.AlbumArtUtils;

public class AlbumAdapter extends CursorMediaAdapter {
    private static final String TAG = "b";

    public AlbumAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener itemListener) {
        super(context, cursor, itemListener);
    }

    @Override
    public MediaListAdapter.ItemViewHolder createHolder(ViewGroup parent) {
        // Delegates so the base class always receives an AlbumViewHolder, which bindCursorRow
        // later casts back.
        return createViewHolder(parent);
    }

    public MediaListAdapter.AlbumViewHolder createViewHolder(ViewGroup parent) {
        return MediaListAdapter.AlbumViewHolder.create(inflater, parent, itemListener);
    }

    @Override
    public void bindCursorRow(MediaListAdapter.ItemViewHolder holder, Cursor cursor) {
        // The cast only holds for holders made by createHolder above.
        bindAlbum((MediaListAdapter.AlbumViewHolder) holder, cursor);
    }

    public void bindAlbum(MediaListAdapter.AlbumViewHolder holder, Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
        final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
        holder.title.setText(title);
        final String desc = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
        holder.desc.setText(desc);
        String artPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        // The cover URI is resolved from the album id together with the stored art path, and TAG
        // is passed along with the image request.
        final Uri albumArtUri = AlbumArtUtils.resolveArtUri(id, artPath);
        loadCover(getContext(), holder.coverArt, albumArtUri, TAG);
    }
}
