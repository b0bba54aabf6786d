/*
 * Shows media-store audio rows flagged as music whose title, artist or album contains the search
 * text, on top of TrackListFragment. newInstance puts the text in the arguments and onCreate
 * stores it in query. onCreateLoader builds an AlbumArtLoader from it.
 */
package com.lge.media.musicflow.search.results;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.tracks2.TrackListFragment;
import com.lge.media.musicflow.widget.cursor.AlbumArtLoader;

/**
 * Lists all songs matching the search query. If the search
 * query matches an album name or an artist, any of the
 * music matching the album or artist are included.
 */
public class SongSearchFragment extends TrackListFragment {
    private String query;

    public static SongSearchFragment newInstance(String query) {
        SongSearchFragment fragment = new SongSearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The first argument, 0, fills is_music <> ?, which drops rows marked as non-music. The
        // same %text% pattern is then passed three times, once for each matched column, and
        // results are ordered by upper-cased title.
        return new AlbumArtLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                AudioItem.projection,
                "is_music <> ? AND (title LIKE ? OR artist LIKE ? OR album LIKE ?)",
                new String[] { "0", "%" + query + "%", "%" + query + "%", "%" + query + "%" },
                "UPPER(title) ASC");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = getArguments().getString("query");
    }

    /**
     * Left empty without calling super, so this fragment adds no options-menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}
}
