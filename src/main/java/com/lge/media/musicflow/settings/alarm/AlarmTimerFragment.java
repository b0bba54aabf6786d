/*
 * Settings page that lists alarm and timer entries taken from a string array resource. Tapping the
 * first row opens the speaker alarm screen and tapping the second opens the sleep timer. Each
 * opens by replacing the shared container on the back stack.
 */
package com.lge.media.musicflow.settings.alarm;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.settings.BaseSettingsFragment;

public class AlarmTimerFragment extends BaseSettingsFragment {

	public static AlarmTimerFragment newInstance() {
		return new AlarmTimerFragment();
	}

	@Override
	protected String getTitle() {
		return this.getString(R.string.settings_alarm_and_timer);
	}

	@Override
	public void setDescription(int resId) {
		// resId is ignored; this page always shows alarm_and_timer_description, whatever a caller
		// passes.
		super.setDescription(R.string.alarm_and_timer_description);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Row positions follow the order of alarm_and_timer_array, and onItemClick relies on that
		// order: 0 is the speaker screen and 1 is the timer.
		loadTitles(R.array.alarm_and_timer_array);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing the menu removes every options item while this page is showing.
		menu.clear();
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = null;

		// Any position other than 0 or 1 falls through and does nothing.
		switch (position) {
		case 0:
			transaction = fragmentManager.beginTransaction();
			// addToBackStack lets Back return to this list. commitAllowingStateLoss lets the
			// replace go through even after the activity has saved its state, at the risk of
			// losing the change on restore.
			transaction.replace(R.id.container, SpeakerUpdateFragment.newInstance())
			.addToBackStack(null).commitAllowingStateLoss();
			break;
		case 1:
			transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container, SleepTimerFragment.newInstance())
			.addToBackStack(null).commitAllowingStateLoss();
			break;
		}
	}
}
