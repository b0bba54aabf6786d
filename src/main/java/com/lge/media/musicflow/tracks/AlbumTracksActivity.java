package com.lge.media.musicflow.tracks;

import android.net.Uri;
import android.os.Bundle;

import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.Album;
import com.lge.media.musicflow.common.AudioItem;

import java.util.ArrayList;

/**
 * Shows one album's tracks under a parallax header built from the album.
 */
@MediaBaseActivity2.Parallax
public class AlbumTracksActivity extends MediaBaseActivity2 {

    protected Album album;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored album takes priority, so the intent extras are read only on first creation.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            album = savedInstanceState.getParcelable("key_album");
        } else {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // The item list starts empty; AlbumTracksFragment fills it after its cursor loads.
                album = new Album(extras.getLong("key_id"), extras.getString("key_title"),
                        extras.getString("album_key_artist"), new ArrayList<AudioItem>(), (Uri) extras.getParcelable("album_key_uri"),
                        extras.getInt("album_key_number_of_songs"));
            }
        }

        // The fragment is added only on first creation, when an album exists and its media id is not -1.
        if (savedInstanceState == null && album != null && album.getMediaId() != -1) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, AlbumTracksFragment.newInstance(album))
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the current album
        outState.putParcelable("key_album", album);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }
}
