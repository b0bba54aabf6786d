/*
 * Hosts NowPlayingFragment in R.id.container under a hidden-panel media layout. It closes on the
 * home action and passes the edit_playlist menu action to whichever fragment fills the container.
 */
package com.lge.media.musicflow.playlists.nowplaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.Refreshable;

public class NowPlayingListActivity extends MediaBaseActivity {

    @Override
    protected boolean excludeTaskStackBuilder() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate and setupMediaContentView. With this feature the action mode bar overlays
        // the content.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        super.onCreate(savedInstanceState);

        setupMediaContentView(R.layout.activity_media_hidden_panel, false, true);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so no duplicate is stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, NowPlayingFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When inflating the activity's own menu reports false, the superclass builds the menu
        // instead.
        boolean result = inflateOptionsMenu(R.menu.ab_now_playing_list, menu);
        if (result) {
            restoreActionBar();
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.edit_playlist:
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                // edit_playlist calls onRefreshDone on the container fragment only if it
                // implements Refreshable; otherwise the item goes on to the superclass.
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).onRefreshDone();
                    result = true;
                }
            default:
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
