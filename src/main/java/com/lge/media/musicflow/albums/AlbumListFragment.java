/*
 * Shows the device's albums as an auto-fitting grid. The loader queries MediaStore albums sorted
 * by upper-cased name, and an AlbumAdapter binds the rows. A tap reads the tapped row again and
 * starts AlbumTracksActivity with the album's id, title, artist, cover URI and song count,
 * animating the cover into that screen.
 */
package com.lge.media.musicflow.albums;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.MediaListFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.Album;
import com.lge.media.musicflow.tracks.AlbumTracksActivity;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.widget.cursor.MediaCursorLoader;
import com.lge.media.musicflow.widget.recyclerview.GridAutoFitLayoutManager;
import com.lge.media.musicflow.widget.recyclerview.GridSpacingItemDecoration;

/**
 * newAdapter and createAdapter both return a new AlbumAdapter with no cursor and this fragment as
 * the item listener.
 */
@MediaListFragment.ListOption
public class AlbumListFragment extends CursorMediaFragment {
    public static final String TAG = "a";

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // With no selection, every external-storage album is listed. UPPER together with COLLATE
        // UNICODE makes the order ignore case, so "abba" sorts before "Beatles".
        return new MediaCursorLoader(getActivity(),
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                Album.PROJECTION,
                null,
                null,
                // Sort the albums by album name in ascending order
                "UPPER(" + MediaStore.Audio.Albums.ALBUM + ") COLLATE UNICODE ASC");
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The adapter must be an AlbumAdapter.
        Cursor cursor = (Cursor) ((AlbumAdapter) adapter).getCursorAt(position);

        // Columns are looked up by name, so Album.PROJECTION must include each of them.
        final long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
        final String albumTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
        final String albumArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
        String artPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        // The cover URI is built the same way as in AlbumAdapter, so the transition target shows
        // the same image as the grid cell.
        final Uri albumCoverUri = AlbumArtUtils.resolveArtUri(albumId, artPath);
        final int numberOfSongs = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));

        final Intent intent = new Intent(getActivity(), AlbumTracksActivity.class);
        // These extra keys must match the keys the receiving activity reads.
        intent.putExtra("key_id", albumId);
        intent.putExtra("key_title", albumTitle);
        intent.putExtra("album_key_artist", albumArtist);
        intent.putExtra("album_key_uri", albumCoverUri);
        intent.putExtra("album_key_number_of_songs", numberOfSongs);

        // Animate the album art with shared transition
        startActivityForResultCompat(intent, 0, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
                getActivity(),
                new Pair<View, String>(view.findViewById(R.id.album_cover_art),
                        "transition:header:image")).toBundle());
    }

    @Override
    protected CursorMediaAdapter newAdapter() {
        return createAlbumAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The item width in pixels goes to the auto-fit layout manager, and the horizontal spacing
        // goes to the item decoration.
        int width = getResources().getDimensionPixelSize(R.dimen.album_grid_item_width);
        GridAutoFitLayoutManager layoutManager = new GridAutoFitLayoutManager(
                inflater.getContext(), width);

        int horizontalSpacing = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.album_grid_horizontal_spacing);
        return createView(inflater, container, layoutManager, new GridSpacingItemDecoration(horizontalSpacing));
    }

    @Override
    protected MediaListAdapter createAdapter() {
        return createAlbumAdapter();
    }

    protected AlbumAdapter createAlbumAdapter() {
        // Passing this fragment as the item listener is what routes taps to onItemClick.
        return new AlbumAdapter(getActivity(), null, this);
    }
}
