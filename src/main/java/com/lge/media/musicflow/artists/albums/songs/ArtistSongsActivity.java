/*
 * Shows one artist's songs: it takes the artist from saved state or from the launching intent's
 * extras, adds an ArtistSongsFragment for it on first creation, and saves the artist again so it
 * can be restored.
 */
package com.lge.media.musicflow.artists.albums.songs;

import android.net.Uri;
import android.os.Bundle;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.common.Artist;

public class ArtistSongsActivity extends MediaBaseActivity2 {
    protected Artist artist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.artist = savedInstanceState.getParcelable("key_artist");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                this.artist = new Artist(bundle.getLong("key_id"), bundle.getString("key_title"), (Uri) bundle.getParcelable("key_image"));
            }
        }
        // After a restore, the fragment manager brings back the fragment itself, so it is added
        // only on a fresh start, and not when the extras are missing or the id is -1.
        if (savedInstanceState == null && this.artist != null && this.artist.getMediaId() != -1L) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, ArtistSongsFragment.newInstance(this.artist)).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("key_artist", this.artist);
        super.onSaveInstanceState(outState);
    }
}
