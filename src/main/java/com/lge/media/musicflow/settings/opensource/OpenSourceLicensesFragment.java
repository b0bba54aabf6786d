/*
 * Shows a settings screen of open source license text. onCreateView inflates the layout and turns
 * off the scroll view's own vertical bar. It then links that scroll view to the fast scroller in
 * the same layout and sets the action bar title from getTitle. newInstance passes no arguments, so
 * the fragment carries no state of its own.
 */
package com.lge.media.musicflow.settings.opensource;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.widget.ScrollViewFastScroller;

public class OpenSourceLicensesFragment extends BaseSettingsFragment {
	public static OpenSourceLicensesFragment newInstance() {
		return new OpenSourceLicensesFragment();
	}

	@Override
	protected String getTitle() {
		return getString(R.string.open_source_licenses);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_open_source, container, false);

		NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);
		// The built-in bar is hidden so that only the fast scroller linked below shows a scroll
		// indicator for this view.
		scrollView.setVerticalScrollBarEnabled(false);
		ScrollViewFastScroller fastScroller = (ScrollViewFastScroller) rootView.findViewById(R.id
				.fast_scroller);
		fastScroller.setScrollView(scrollView);

		setActionBarTitle(getTitle());

		return rootView;
	}
}
