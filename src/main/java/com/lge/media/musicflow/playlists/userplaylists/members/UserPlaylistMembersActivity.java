/*
 * Hosts the member list of one playlist, creating its fragment from the "_id" and "name" extras
 * sent by the playlists screen.
 */
package com.lge.media.musicflow.playlists.userplaylists.members;

import android.os.Bundle;
import android.view.Window;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;

public class UserPlaylistMembersActivity extends MediaBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate sets up the content.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        setupMediaContentView(R.layout.activity_media, false, true);
        Bundle extras = getIntent().getExtras();
        // After recreation the fragment manager restores the existing fragment, so adding only on
        // a fresh start avoids a duplicate. Without extras, nothing is added.
        if (extras != null && savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,
                            UserPlaylistMembersFragment.newInstance(
                                    extras.getLong("_id"),
                                    extras.getString("name"))).commit();
        }
    }
}
