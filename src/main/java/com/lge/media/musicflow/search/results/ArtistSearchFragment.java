/*
 * Shows media-store artists whose name contains the search text, using ArtistListFragment's list.
 * The text goes through the arguments bundle into query in onCreate. onCreateLoader then turns it
 * into an AlbumArtQueryLoader query over the artists table.
 */
package com.lge.media.musicflow.search.results;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;

import com.lge.media.musicflow.artists.ArtistListFragment;
import com.lge.media.musicflow.common.Artist;
import com.lge.media.musicflow.widget.cursor.AlbumArtQueryLoader;

/**
 * Lists all artists matching the search query.
 */
public class ArtistSearchFragment extends ArtistListFragment {
    private String query;

    public static ArtistSearchFragment newInstance(String query) {
        ArtistSearchFragment fragment = new ArtistSearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Only the artist column is matched, with % on both sides, so searching ban finds Urban
        // Echo. Results sort case-insensitively through UPPER(artist).
        return new AlbumArtQueryLoader(getActivity(),
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                Artist.ARTIST_PROJECTION,
                "artist LIKE ?", new String[] { "%" + query + "%" },
                "UPPER(artist) ASC");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = getArguments().getString("query");
    }
}
