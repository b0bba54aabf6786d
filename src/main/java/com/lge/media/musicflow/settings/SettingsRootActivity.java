package com.lge.media.musicflow.settings;

import android.content.Intent;
import android.os.Bundle;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;

/**
 * Drawer-level host of SettingsFragment, started with request code 5 by MainActivity and
 * SubActivity. Picking another drawer section finishes it with RESULT_OK and the section in
 * "navigation_drawer_item_position", which the callers open.
 */
public class SettingsRootActivity extends MediaBaseActivity {

    /**
     * The caller's drawer item, given back when this activity finishes.
     */
    private int callerNavItemId;

    @Override
    public boolean canShowSlidingUpPane() {
        return false;
    }

    @Override
    public void finish() {
        mCurrentNavItemId = callerNavItemId;
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * The drawer (request 3) and a settings screen (request 9) hand back the chosen section.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            openFragment(data.getIntExtra("navigation_drawer_item_position", R.id.nav_settings));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupMediaContentView(R.layout.activity_media_settings, true, true);
        callerNavItemId = mCurrentNavItemId;
        mCurrentNavItemId = R.id.nav_settings;

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SettingsFragment.newInstance(
                            getIntent().getIntExtra("position_for_direct", -1)))
                    .commit();
        }
    }

    @Override
    public void openFragment(int nextItemId) {
        // Settings is already shown here; any other section is opened by the caller.
        if (nextItemId != R.id.nav_settings) {
            setResult(RESULT_OK, new Intent().putExtra("navigation_drawer_item_position", nextItemId));
            finish();
        }
    }
}
