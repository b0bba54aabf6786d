/*
 * Lists one artist's songs from MediaStore: the artist arrives through fragment arguments, a
 * cursor loader queries that artist's tracks, and a SongsAdapter shows them. convert turns a
 * cursor row into an AudioItem, and a tap outside action mode plays the adapter's items starting
 * at the tapped one.
 */
package com.lge.media.musicflow.artists.albums.songs;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.View;

import com.lge.media.musicflow.Converter;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.ItemsProvider;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.common.Artist;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.widget.cursor.AlbumArtLoader;

import java.util.List;

public class ArtistSongsFragment extends CursorMediaFragment implements Converter<Cursor, AudioItem>, ItemsProvider {
    private Artist artist;

    public static ArtistSongsFragment newInstance(Artist artist) {
        ArtistSongsFragment fragment = new ArtistSongsFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_artist", artist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects external audio rows whose artist_id equals the artist's media id, sorted by
        // title; onCreate must already have set the artist.
        return new AlbumArtLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioItem.projection, "artist_id=?", new String[]{Long.toString(this.artist.getMediaId())}, "title ASC");
    }

    public AudioItem convert(Cursor cursor) {
        // Every column read here must be in the cursor; a missing one yields index -1, and the
        // getter called with it then fails.
        int indexId = cursor.getColumnIndex("_id");
        int indexTitle = cursor.getColumnIndex("title");
        int indexArtist = cursor.getColumnIndex("artist");
        int indexDuration = cursor.getColumnIndex("duration");
        int indexAlbumId = cursor.getColumnIndex("album_id");
        int indexData = cursor.getColumnIndex("_data");
        int indexSize = cursor.getColumnIndex("_size");
        int indexMimeType = cursor.getColumnIndex("mime_type");
        int indexAlbum = cursor.getColumnIndex("album");
        int indexAlbumArt = cursor.getColumnIndex("album_art");
        return new AudioItem(cursor.getLong(indexId), cursor.getString(indexTitle), cursor.getString(indexAlbum), Uri.parse(cursor.getString(indexAlbumArt)), cursor.getString(indexArtist), cursor.getLong(indexDuration), cursor.getLong(indexAlbumId), Uri.parse(cursor.getString(indexData)), cursor.getLong(indexSize), cursor.getString(indexMimeType));
    }

    @Override
    public List<AudioItem> getItems() {
        // adapter must hold the adapter built by createSongsAdapter, or this cast throws.
        return ((SongsAdapter) this.adapter).getItems();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Without action mode, the whole adapter list goes to the activity for playback from the
        // tapped position; in action mode the tap goes to the superclass instead.
        if (this.actionMode == null) {
            ((MediaBaseActivity) getActivity()).playTrack(((SongsAdapter) this.adapter).getItems(), position);
        } else {
            super.onItemClick(view, position, id);
        }
    }

    @Override
    protected CursorMediaAdapter newAdapter() {
        // Both newAdapter and createAdapter route to createSongsAdapter, so whichever one the
        // superclass calls, the adapter is a SongsAdapter, as getItems and onItemClick expect.
        return createSongsAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on onCreate having read the artist from the arguments.
        setActionBarTitle(this.artist.getTitle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the loader is created and before onActivityCreated reads the title.
        this.artist = getArguments().getParcelable("key_artist");
    }

    @Override
    protected MediaListAdapter createAdapter() {
        return createSongsAdapter();
    }

    protected SongsAdapter createSongsAdapter() {
        // Starts with no cursor, with this fragment as the listener for row taps.
        return new SongsAdapter(getActivity(), null, this);
    }
}
