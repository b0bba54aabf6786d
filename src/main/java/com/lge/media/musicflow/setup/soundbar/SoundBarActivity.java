package com.lge.media.musicflow.setup.soundbar;

import android.os.Bundle;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;

/**
 * Host of the sound bar to TV connection guide. Started after setup, or from speaker settings
 * with "from_setting" set, in which case the guide ends without the update check.
 */
public class SoundBarActivity extends MediaBaseActivity {

    public boolean isFromSetting() {
        return getIntent().getBooleanExtra("from_setting", false);
    }

    @Override
    public void onBackPressed() {
        // The first step is the bottom entry of the back stack; back from it leaves the guide.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, SoundBarConnectionFragment.newInstance(isFromSetting()))
                    .addToBackStack(null)
                    .commit();
        }
    }
}
