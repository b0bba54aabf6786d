/*
 * Hosts OnlineServiceEditFragment in the media layout and leaves only once the fragment's save
 * succeeds. The back key and the toolbar home button take the same path: collapse the sliding pane
 * if it is open, otherwise call saveChanges and finish only when it returns true or no fragment is
 * found. finish plays a slide-right exit animation.
 */
package com.lge.media.musicflow.musiccover.onlineserviceedit;

import android.os.Bundle;
import android.view.MenuItem;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;

public class OnlineServiceEditActivity extends MediaBaseActivity {
	@Override
	public void finish() {
		super.finish();
		// This must come after super.finish so that the transition applies to this exit.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		if (isSlidingUpPaneExpanded()) {
			collapseSlidingUpPane();
		} else {
			OnlineServiceEditFragment editFragment = (OnlineServiceEditFragment)getSupportFragmentManager()
					.findFragmentByTag(OnlineServiceEditFragment.TAG);
			if (editFragment == null || editFragment.saveChanges()) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupMediaContentView(R.layout.activity_media, false, true);

		// On recreation the fragment manager restores the fragment itself, and adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.container, OnlineServiceEditFragment.newInstance(), OnlineServiceEditFragment.TAG)
			.addToBackStack(null)
			.commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
