/*
 * Activity with no title bar that shows the setup layout and, once created, passes itself and the
 * static title from RhapsodyMainMenuFragment to RhapsodyMessage.expireDialogAndKillActivity.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;

public class RhapsodyAlertDialog extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setup);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		RhapsodyMessage.expireDialogAndKillActivity(this, RhapsodyMainMenuFragment.mCPTitle);
	}
}
