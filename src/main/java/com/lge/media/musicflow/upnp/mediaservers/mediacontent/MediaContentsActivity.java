/*
 * Hosts a MediaContentsFragment for one server, identified by the "udn" and "server" extras that
 * the server list puts in the intent. The two values are kept across recreation through
 * onSaveInstanceState. Back and the toolbar's home button both move up one folder through the
 * fragment and finish the activity once navigateUp reports the root.
 */
package com.lge.media.musicflow.upnp.mediaservers.mediacontent;

import android.os.Bundle;
import android.view.MenuItem;

import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.R;

public class MediaContentsActivity extends MediaBaseActivity2 {
    private String serverName;
    private String serverUdn;

    /**
     * Called by the fragment after each folder listing is shown.
     */
    public void collapseToolbar() {
        this.showCollapsedToolbar();
    }

    @Override
    public void onBackPressed() {
        if (this.isSlidingUpPaneExpanded()) {
            this.collapseSlidingUpPane();
            return;
        }
        // Found by MediaContentsFragment.TAG, the tag used when onCreate added it.
        MediaContentsFragment mediaContentsFragment = (MediaContentsFragment)this.getSupportFragmentManager().findFragmentByTag(MediaContentsFragment.TAG);
        if (!mediaContentsFragment.navigateUp()) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so here only the two fields are read back.
        if (bundle == null) {
            this.serverUdn = this.getIntent().getExtras().getString("udn");
            this.serverName = this.getIntent().getExtras().getString("server");
            this.getSupportFragmentManager().beginTransaction().replace(R.id.container, MediaContentsFragment.newInstance(this.serverUdn, this.serverName), MediaContentsFragment.TAG).commit();
            return;
        }
        this.serverUdn = bundle.getString("udn");
        this.serverName = bundle.getString("server");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        this.onBackPressed();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the two values so onCreate can restore them after recreation without reading the
        // intent again.
        bundle.putString("udn", this.serverUdn);
        bundle.putString("server", this.serverName);
        super.onSaveInstanceState(bundle);
    }

}
