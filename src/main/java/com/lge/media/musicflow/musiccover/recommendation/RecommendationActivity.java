/*
 * Shows a recommended playlist by reading it from the launching intent's extras and handing it to
 * a new RecommendationFragment placed in the container view.
 */
package com.lge.media.musicflow.musiccover.recommendation;

import android.os.Bundle;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.common.AudioItem;

import java.util.ArrayList;

public class RecommendationActivity extends MediaBaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on first creation, because after a restore the fragment manager re-adds
        // the saved fragment and adding another here would stack a second copy.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            ArrayList<AudioItem> playlist = extras.getParcelableArrayList(RecommendationFragment.RECOMMENDATION_PLAYLIST);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, RecommendationFragment.newInstance(playlist))
                    .commit();
        }
    }
}
