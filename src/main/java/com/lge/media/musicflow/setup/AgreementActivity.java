/*
 * Shows the first agreement screen the user still has to accept, chosen from two flags in the
 * inherited preferences. It closes itself, passing the result and data on, once a launched
 * activity returns RESULT_OK, and back always closes it as cancelled.
 */
package com.lge.media.musicflow.setup;

import android.content.Intent;
import android.os.Bundle;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.setup.steps.EulaFragment;
import com.lge.media.musicflow.setup.steps.GoogleCastTermsFragment;
import com.lge.media.musicflow.setup.steps.WelcomeFragment;
import com.lge.media.musicflow.util.DeviceUtils;

public class AgreementActivity extends MediaBaseActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code keeps this activity open on its current screen.
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED); // Exit silently regardless
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        if (savedInstanceState == null) {
            boolean eulaDone = mPreferences.getBoolean("terms_of_use", false);
            boolean gctDone = mPreferences.getBoolean("agree_google_cast", false);
            // The order is EULA, then Google Cast terms, then the welcome screen, and a missing
            // flag counts as not agreed. None of these screens is added to the back stack.
            if (!eulaDone) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, EulaFragment.newInstance())
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, gctDone ? WelcomeFragment.newInstance() :
                                GoogleCastTermsFragment.newInstance())
                        .commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        DeviceUtils.clearTextLineCache();
        super.onDestroy();
    }

}
