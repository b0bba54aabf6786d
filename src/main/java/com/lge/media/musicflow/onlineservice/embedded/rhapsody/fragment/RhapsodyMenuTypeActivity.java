/*
 * Activity that hosts a RhapsodyPopularMenuTypeFragment built from a menu code and an artist id.
 * It reads them from the intent extras on first start and from saved state after recreation. Back
 * collapses the sliding pane first, then pops fragments, and finishes with a slide animation once
 * only the first one is left. The search item opens OnlineSearchActivity.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.search.OnlineSearchActivity;

public class RhapsodyMenuTypeActivity extends MediaBaseActivity {
	/**
	 * Keys for intent extras and saved state; their values differ from the fragment argument keys
	 * in RhapsodyBaseFragment.
	 */
	public static final String KEY_ARTIST_ID = "key_artist_id";
	public static final String KEY_FROM = "key_from";

	private int mFrom;
	private String mArtistId;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		if (isSlidingUpPaneExpanded()) {
			collapseSlidingUpPane();
			return;
		}

		// The first fragment was added to the back stack, so a count of 1 means popping would
		// leave an empty container.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else {
			getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupMediaContentView(R.layout.activity_media, false, true);

		final boolean freshStart = savedInstanceState == null;
		if( freshStart ) {
			// On first start the values come from the intent; after recreation they come from what
			// onSaveInstanceState wrote.
			savedInstanceState = getIntent().getExtras();
		}
		mFrom = savedInstanceState.getInt(KEY_FROM);
		mArtistId = savedInstanceState.getString(KEY_ARTIST_ID);

		// After recreation the fragment manager restores the fragment, so adding it again would
		// stack a duplicate.
		if (freshStart) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, RhapsodyPopularMenuTypeFragment.newInstance(mFrom, mArtistId)).addToBackStack(null).commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (inflateOptionsMenu(R.menu.ab_cp_search, menu)) {
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.media_search_menu_item:
			Intent intent = new Intent(this, OnlineSearchActivity.class);
			intent.putExtra("cp_type", getString(R.string.rhapsody));
			startActivityForResult(intent, 14);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_FROM, mFrom);
		outState.putString(KEY_ARTIST_ID, mArtistId);
		super.onSaveInstanceState(outState);
	}
}
