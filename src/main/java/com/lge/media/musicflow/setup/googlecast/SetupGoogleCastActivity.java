package com.lge.media.musicflow.setup.googlecast;

import android.os.Bundle;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.MediaBaseActivity;

/**
 * Host for the Google Cast learn-more screen. Opening it marks the setup wizard as skipped.
 */
public class SetupGoogleCastActivity extends MediaBaseActivity {
    @Override
    public void onBackPressed() {
        // super is never called, so Back only finishes the activity when the back stack holds one entry and is
        // otherwise ignored.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);
        // Runs on first creation only, so a recreated activity keeps its restored content and
        // doesn't add the fragment again.
        if (savedInstanceState == null) {
            mPreferences.edit().putBoolean("skip_setup_wizard", true).apply();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, LearnMoreFragment.newInstance())
                                      .addToBackStack(null).commit();
        }
    }
}
