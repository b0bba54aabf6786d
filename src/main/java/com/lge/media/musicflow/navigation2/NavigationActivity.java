/*
 * Full-screen navigation menu that slides in when opened and slides out when closed. It hosts a
 * NavigationFragment that highlights the menu id passed as the selected_menu extra, which defaults
 * to nav_music_cover.
 */
package com.lge.media.musicflow.navigation2;

import android.os.Bundle;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.MediaBaseActivity;

public class NavigationActivity extends MediaBaseActivity {

    @Override
    public void finish() {
        super.finish();
        // Setting the transition right after finish makes the exit use this slide pair instead of
        // the default animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED so the caller can tell it apart from a menu choice, which
        // NavigationFragment returns as RESULT_OK.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        setContentView(R.layout.activity_setup);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, NavigationFragment.newInstance(getIntent().getIntExtra("selected_menu", R.id.nav_music_cover)))
                    .commit();
        }
    }
}
