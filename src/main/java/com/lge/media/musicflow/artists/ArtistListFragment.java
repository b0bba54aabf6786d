/*
 * Lists the device's artists by upper-cased name through AlbumArtQueryLoader and an ArtistAdapter.
 * A tap starts ArtistSongsActivity with the artist's id, name and image URI. An overflow menu
 * action on the selected row queries that artist's tracks from MediaStore, converts each row to an
 * AudioItem and hands the list to the base class's play, play next, add to playlist or add to
 * queue action.
 */
package com.lge.media.musicflow.artists;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.MediaListFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.artists.albums.songs.ArtistSongsActivity;
import com.lge.media.musicflow.common.Artist;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.widget.cursor.AlbumArtQueryLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * newAdapter and createAdapter both return a new ArtistAdapter with no cursor and this fragment as
 * the item listener.
 */
@MediaListFragment.ListOption
public class ArtistListFragment extends CursorMediaFragment {
    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Sorted case-insensitively like the album list. The rows must carry an album_art column,
        // because onItemClick and ArtistAdapter read it.
        return new AlbumArtQueryLoader(getActivity(), MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                Artist.ARTIST_PROJECTION,
                null,
                null,
                "UPPER(" + MediaStore.Audio.Artists.ARTIST + ") COLLATE UNICODE ASC");
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Reads the tapped row again by adapter position; the adapter must be an ArtistAdapter.
        Cursor cursor = (Cursor) ((ArtistAdapter) adapter).getCursorAt(position);
        final long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
        final String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
        final Uri artistImageUri = Uri.parse(
                cursor.getString(cursor.getColumnIndex("album_art")));

        final Intent intent = new Intent(getActivity(), ArtistSongsActivity.class);
        intent.putExtra("key_id", artistId);
        intent.putExtra("key_title", artistName);
        intent.putExtra("key_image", artistImageUri);

        // Started through the activity rather than the fragment, so the result for request code 1
        // goes to the activity's onActivityResult.
        getActivity().startActivityForResult(intent, 1);
    }

    @Override
    protected CursorMediaAdapter newAdapter() {
        return createArtistAdapter();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A negative selectedPosition skips straight to the base class.
        if (selectedPosition >= 0) {
            Cursor cursor = (Cursor) ((ArtistAdapter) adapter).getCursorAt(selectedPosition);
            final long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));

            // The tracks are queried on the calling thread on every menu click.
            final List<AudioItem> list = queryTracksByArtist(artistId);

            // When no tracks are found, every item falls through to the base class, close
            // included.
            if (list != null && !list.isEmpty()) {
                switch (item.getItemId()) {
                    case R.id.play:
                        playList(list);
                        break;
                    case R.id.play_next:
                        playNextList(list);
                        break;
                    case R.id.add_to_playlist:
                        addListToPlaylist(list);
                        break;
                    case R.id.add_to_now_playing_list:
                        addListToQueue(list);
                        break;
                    // With tracks present, close is consumed here without any action.
                    case R.id.action_close:
                        break;
                    // Unknown ids still go to the base class; each handled case returns true.
                    default:
                        return super.onMenuItemClick(item);
                }
                return true;
            }
        }
        return super.onMenuItemClick(item);
    }

    private List<AudioItem> queryTracksByArtist(long artistId) {
        final List<AudioItem> ret = new ArrayList<>();

        final ContentResolver cr = getActivity().getContentResolver();
        // The selection uses a bound argument: artist 42 becomes ARTIST_ID=? with {"42"}. Tracks
        // are ordered by upper-cased title, without the UNICODE collation used for the list.
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioItem.projection,
                MediaStore.Audio.Media.ARTIST_ID + "=?",
                new String[] { Long.toString(artistId) },
                "UPPER(" + MediaStore.Audio.Media.TITLE + ") ASC");

        // If the query returns null or has no rows, an empty list is returned rather than null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ret.add(cursorToTrack(cr, cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Builds a track from the current row of a media cursor.
     */
    public AudioItem cursorToTrack(ContentResolver resolver, Cursor cursor) {
        // Column indexes are looked up by name on each call, so the cursor must carry every column
        // listed here, as queryTracksByArtist's AudioItem.projection query does.
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
        int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
        // The album id is read once and used both as a constructor argument and to build the art
        // URI through AudioItem.albumArtUri.
        long albumId = cursor.getLong(albumIdColumn);
        // Uri.parse on the DATA column requires a non-null path.
        return new AudioItem(cursor.getLong(idColumn), cursor.getString(titleColumn),
                cursor.getString(albumColumn), AudioItem.albumArtUri(albumId),
                cursor.getString(artistColumn), cursor.getLong(durationColumn), albumId,
                Uri.parse(cursor.getString(dataColumn)), cursor.getLong(sizeColumn),
                cursor.getString(mimeTypeColumn));
    }

    @Override
    protected MediaListAdapter createAdapter() {
        return createArtistAdapter();
    }

    /**
     * Passing this fragment as the item listener routes taps to onItemClick, and the adapter
     * starts without a cursor.
     */
    protected ArtistAdapter createArtistAdapter() {
        return new ArtistAdapter(getActivity(), null, this);
    }

}
