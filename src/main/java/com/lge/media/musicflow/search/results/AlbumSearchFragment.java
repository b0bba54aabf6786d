/*
 * Shows media-store albums whose album title or artist contains the search text, using
 * AlbumListFragment's list. newInstance puts the text in the arguments bundle and onCreate copies
 * it into query. onCreateLoader builds its query from that field, so the loader has to be created
 * after onCreate.
 */
package com.lge.media.musicflow.search.results;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.lge.media.musicflow.albums.AlbumListFragment;
import com.lge.media.musicflow.common.Album;

/**
 * Lists all albums matching the search query. If the search
 * query matches an album artist, the artist's albums are also included.
 */
public class AlbumSearchFragment extends AlbumListFragment {
    private String query;

    public static AlbumSearchFragment newInstance(String query) {
        AlbumSearchFragment fragment = new AlbumSearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Each LIKE argument wraps the text in %, so a query of love matches an album titled
        // Lovely Day or an artist named Glove Box. Rows are sorted by upper-cased artist.
        return new CursorLoader(getActivity(), MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Album.PROJECTION,
                "album LIKE ? OR artist LIKE ?", new String[] { "%" + query + "%", "%" + query + "%" },
                "UPPER(artist) ASC");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = getArguments().getString("query");
    }
}
