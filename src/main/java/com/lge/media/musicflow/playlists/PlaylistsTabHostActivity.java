package com.lge.media.musicflow.playlists;

import android.os.Bundle;
import android.view.MenuItem;

import com.lge.media.musicflow.MediaTabsActivity;
import com.lge.media.musicflow.R;

/**
 * Hosts PlaylistsFragment, whose tabs need a MediaTabsActivity, opened on the tab given by the int
 * extra "key_tab_position" (0 favorites, 1 my playlists, 2 most played, 3 timeline).
 */
public class PlaylistsTabHostActivity extends MediaTabsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment and its tab.
        if (savedInstanceState == null) {
            int position = getIntent().getIntExtra("key_tab_position", 0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, PlaylistsFragment.newInstance(position))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
