/*
 * Base activity for the track lists of the embedded providers. It keeps mCPType across recreation
 * through saved state and inflates the provider search menu. When search is chosen, it starts
 * OnlineSearchActivity with mCPType as the "cp_type" extra. On a first start this class leaves
 * mCPType null unless a subclass sets it.
 */
package com.lge.media.musicflow.onlineservice.embedded;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.search.OnlineSearchActivity;

/**
 * Base of the track-list activities of the embedded providers (parallax header from
 * MediaBaseActivity2). mCPType names the provider; the search menu opens OnlineSearchActivity for
 * it, as EmbeddedActivity does.
 */
public abstract class EmbeddedMediaListActivity extends MediaBaseActivity2 {
    private static final String KEY_CP_TYPE = "cp_type";

    protected String mCPType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCPType = savedInstanceState.getString(KEY_CP_TYPE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_CP_TYPE, mCPType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If the search menu resource is inflated, the action bar is restored and true shows the
        // menu; otherwise the superclass decides.
        if (inflateOptionsMenu(R.menu.ab_cp_search, menu)) {
            restoreActionBar();
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.media_search_menu_item) {
            Intent intent = new Intent(this, OnlineSearchActivity.class);
            // The extra uses the same key as the saved state, so the search screen receives the
            // provider under "cp_type".
            intent.putExtra(KEY_CP_TYPE, mCPType);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
