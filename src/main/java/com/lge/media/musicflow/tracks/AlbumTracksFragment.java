/*
 * Lists the tracks of one album from MediaStore and plays them. The album arrives in the arguments
 * bundle and is read in onCreate. The cursor loader queries external audio rows of that album
 * sorted by track number, and convert turns a row into an AudioItem. After each load the adapter's
 * items are copied back into the album, so getItems and playback use the loaded list. Tapping a
 * row plays the album from that position unless an action mode is active.
 */
package com.lge.media.musicflow.tracks;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.Converter;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.ItemsProvider;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.common.Album;
import com.lge.media.musicflow.common.AudioItem;

import java.util.List;

public class AlbumTracksFragment extends CursorMediaFragment implements Converter<Cursor, AudioItem>, ItemsProvider {

    /**
     * Null until onCreate reads it from the arguments; every later callback dereferences it.
     */
    private Album album;

    public static AlbumTracksFragment newInstance(Album album) {
        AlbumTracksFragment fragment = new AlbumTracksFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_album", album);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The album id is bound through the placeholder argument. Ordering by TRACK makes row
        // positions follow track order, which is the order copied into the album after loading.
        return new CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioItem.projection,
                MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[]{Long.toString(album.getMediaId())},
                MediaStore.Audio.Media.TRACK + " ASC");
    }

    @Override
    public AudioItem convert(Cursor cursor) {
        int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int sizeIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
        int mimeTypeIndex = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

        long id = cursor.getLong(idIndex);
        String title = cursor.getString(titleIndex);
        // Album title and cover art come from the album object, not the cursor row, so every track
        // shares them.
        String albumName = album.getTitle();
        Uri coverArt = album.getCoverArt();
        String artist = cursor.getString(artistIndex);
        long duration = cursor.getLong(durationIndex);
        long albumId = cursor.getLong(albumIdIndex);
        Uri dataUri = Uri.parse(cursor.getString(dataIndex));
        long size = cursor.getLong(sizeIndex);
        String mimeType = cursor.getString(mimeTypeIndex);

        return new AudioItem(id, title, albumName, coverArt, artist, duration, albumId, dataUri, size, mimeType);
    }

    @Override
    public List<AudioItem> getItems() {
        return album.getItems();
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // The cast holds because newAdapter returns a TrackCursorAdapter. Without this copy,
        // getItems would keep returning the album's earlier list, which is empty for an album
        // built from intent extras.
        album.setItems(((TrackCursorAdapter) adapter).getItems());
    }

    /**
     * Starts with no cursor; the loader supplies one later.
     */
    @Override
    protected CursorMediaAdapter newAdapter() {
        return newTrackAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitle(album.getTitle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        album = getArguments().getParcelable("key_album");
    }

    /**
     * The host activity must be a MediaBaseActivity2 for the cast below. The parallax header is
     * set from the album before the list view is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MediaBaseActivity2) getActivity()).setParallaxHeader(album);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // With an action mode open, taps go to the superclass for selection handling instead of
        // playback.
        if(actionMode == null) {
            ((MediaBaseActivity) getActivity()).playTrack(album, position);
        } else {
            super.onItemClick(view, position, id);
        }
    }

    /**
     * Builds the same adapter type as newAdapter.
     */
    @Override
    protected MediaListAdapter createAdapter() {
        return newTrackAdapter();
    }

    protected TrackCursorAdapter newTrackAdapter() {
        // The fragment itself serves as the row listener.
        return new TrackCursorAdapter(getActivity(), null, this);
    }
}
