/*
 * Search screen that opens with hidden tabs and a placeholder naming the local library. When the
 * menu is built, the search view is wired up. Submitting a query or clicking a recent suggestion
 * saves the query with a date-and-library subtitle, swaps in a fresh results fragment under a
 * fixed tag, shows the tabs and collapses the view. dateFormat is set in onCreate and must exist
 * before any query is shown.
 */
package com.lge.media.musicflow.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lge.media.musicflow.MediaTabsActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

import java.text.DateFormat;
import java.util.Calendar;

@MediaTabsActivity.TabsConfig(navigationDrawer = false)
public class MusicSearchActivity extends MediaTabsActivity {

	/**
	 * The locale's short date format, used for the second line of each saved suggestion.
	 */
	private DateFormat dateFormat;

	/**
	 * Any earlier results fragment is removed first, so the tag always finds the latest query's
	 * results. commitAllowingStateLoss lets this run after state is saved, though the change may
	 * then be lost.
	 */
	private void showResultsFragment(String query) {
		String subtitle = buildSearchTitle();
		saveRecentQuery(query, subtitle);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(SearchResultFragment.SEARCH_FRAGMENT_TAG);
		if (fragment != null) {
			ft.remove(fragment);
		}
		ft.add(R.id.container, SearchResultFragment.newInstance(query), SearchResultFragment.SEARCH_FRAGMENT_TAG)
		.commitAllowingStateLoss();

		// toggle the soft input
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_IMPLICIT, 0);

		// The tabs were hidden in onCreate and appear only once results exist.
		mTabs.setVisibility(View.VISIBLE);
	}

	/**
	 * The authority and mode 3 (DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES) must match
	 * RecentSearchSuggestionProvider's setup so both lines land in the same store.
	 */
	private void saveRecentQuery(String query, String line2) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				"com.lge.media.musicflow.search.RecentSearchSuggestionProvider",
				3);
		suggestions.saveRecentQuery(query, line2);
	}

	private String getLocalLibraryLabel() {
		return getString(DeviceUtils.isTablet(this)
				? R.string.navigation_music_library_local_tablet
						: R.string.navigation_music_library_local_phone);
	}

	/**
	 * Yields the current date in the locale format, then ", " and the local library label.
	 */
	private String buildSearchTitle() {
		return dateFormat.format(Calendar.getInstance().getTime()) + ", "
				+ getLocalLibraryLabel();
	}

	public void clearSearchHistory() {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				"com.lge.media.musicflow.search.RecentSearchSuggestionProvider",
				3);
		suggestions.clearHistory();
	}

	public void setupSearchView(Menu menu) {
		showToolbarProgressWheel(false);

		// Search manager for search bar
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		// get a SearchView from the MenuItem
		mSearchMenuItem = menu.findItem(R.id.media_search_menu_item);
		// The menu item's action view must be the support SearchView for this cast to succeed.
		final SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
		// The inner text field is kept so its hint can be tinted and a clicked suggestion's text
		// can be shown in it.
		final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
				.findViewById(R.id.search_src_text);

		searchAutoComplete.setHintTextColor(android.support.v4.content.ContextCompat.getColor(this,
				R.color.input_text));

		SearchableInfo searchableInfo = searchManager
				.getSearchableInfo(getComponentName());

		// set up the search bar
		searchView.setQueryHint(getString(R.string.media_search));
		searchView.setSearchableInfo(searchableInfo);
		// The field stays expanded instead of collapsing to an icon, and it starts without focus.
		searchView.setIconifiedByDefault(false);
		searchView.clearFocus();

		// Bind to search events
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// On query submitting, toggle the soft input and change
				// fragments
				showResultsFragment(query);

				// Close the search view itself
				MenuItemCompat.collapseActionView(mSearchMenuItem);
				// Returning true marks the submit as handled, so SearchView does not fire its own
				// search intent.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing runs nothing; results appear only on submit or on a suggestion click.
				return true;
			}
		});
		searchView
			.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
				@Override
				public boolean onSuggestionSelect(int position) {
					return false;
				}

				@Override
				public boolean onSuggestionClick(int position) {
					// The adapter's item is a cursor on the clicked row, whose first text column
					// holds the saved query.
					Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
					if (cursor != null) {
						int index = cursor
								.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
						String query = cursor.getString(index);

						showResultsFragment(query);

						searchAutoComplete.setText(query);

						// Close the search view itself
						MenuItemCompat.collapseActionView(mSearchMenuItem);
					}

					// Returning true stops SearchView from launching the suggestion's own intent
					// or query.
					return true;
				}
			}
				);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTabs.setVisibility(View.GONE);

		dateFormat = android.text.format.DateFormat.getDateFormat(this);

		// The placeholder shows the local library label until a query is shown.
		getSupportFragmentManager().beginTransaction().add(R.id.container,
				SearchEmptyFragment.newInstance(getLocalLibraryLabel())).commitAllowingStateLoss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search view is set up only when inflateOptionsMenu returns true; otherwise the base
		// menu is used.
		if (inflateOptionsMenu(R.menu.ab_search, menu)) {
			setupSearchView(menu);

			// open the search view while no results are shown
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(SearchResultFragment.SEARCH_FRAGMENT_TAG);
			// Routing through onOptionsItemSelected expands the search view, so typing can begin
			// at once while no results are on screen.
			if (fragment == null)
					onOptionsItemSelected(menu.findItem(R.id.media_search_menu_item));

			restoreActionBar();
			return true;
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.media_search_menu_item:
				MenuItemCompat.expandActionView(item);
				return true;
			case R.id.search_clear_suggestions:
				clearSearchHistory();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Placeholder shown before any search. Its message travels in the arguments bundle, so a
	 * recreated fragment gets it back.
	 */
	public static class SearchEmptyFragment extends Fragment {

		private String message;

		public SearchEmptyFragment() {
			// Required empty public constructor
		}

		public static SearchEmptyFragment newInstance(String message) {
			SearchEmptyFragment fragment = new SearchEmptyFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle bundle = getArguments();
			// Falls back to a fixed text when the fragment is created without arguments.
			message = bundle != null ? bundle.getString("message")
					: "Search music";

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			View view = inflater.inflate(R.layout.fragment_search_empty,
					container, false);

			((TextView) view.findViewById(R.id.search_empty_text))
			.setText(message);

			return view;
		}
	}

}
