/*
 * Runs the update check flow. On first creation it sets the skip_setup_wizard preference and shows
 * UpdateCheckFragment with one back-stack entry.
 */
package com.lge.media.musicflow.setup.update;

import android.os.Bundle;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;

public class SetupUpdateCheckActivity extends MediaBaseActivity {

    @Override
    public void onBackPressed() {
        // Back finishes only at exactly one entry. Super is never called, so any other count
        // ignores the press.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);
        // Skipped on recreation, where the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Don't run setup wizard again.
            mPreferences.edit().putBoolean("skip_setup_wizard", true).apply();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, UpdateCheckFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        }
    }
}
