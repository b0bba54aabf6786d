/*
 * Hosts PermissionFragment in the setup layout's container; the fragment sets the activity result
 * and finishes it. commitAllowingStateLoss lets the replace run even after the state has been
 * saved.
 */
package com.lge.media.musicflow.permission;

import android.os.Bundle;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;

public class PermissionActivity extends MediaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PermissionFragment.newInstance(), PermissionFragment.TAG).commitAllowingStateLoss();
    }
}
