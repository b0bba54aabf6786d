/*
 * Hosts the online search screen for one music service, named by the cp_type extra. It starts with
 * a placeholder that shows the service name and keeps the tab bar hidden. Once the menu exists, it
 * wires up the search field and opens it straight away if no results are showing yet. A submitted
 * query or a tapped recent suggestion is saved to the recent-search provider with today's date and
 * the service as its second line. The container is then replaced by an EmbeddedSearchFragment
 * pushed onto the back stack.
 */
package com.lge.media.musicflow.onlineservice.embedded.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lge.media.musicflow.MediaTabsActivity;
import com.lge.media.musicflow.R;

import java.text.DateFormat;
import java.util.Calendar;

@MediaTabsActivity.TabsConfig(navigationDrawer = false)
public class OnlineSearchActivity extends MediaTabsActivity {
    public static final String TAG_CP_TYPE = "cp_type";
    private String mCPType = null;
    private DateFormat mDateFormat;



    @Override
    public void finish() {
        super.finish();
        // The exit animation is set right after finishing, so every exit path slides the screen
        // out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab bar stays hidden until EmbeddedSearchFragment makes it visible.
        mTabs.setVisibility(View.GONE);

        Intent intent = getIntent();
        mCPType = intent.getStringExtra(TAG_CP_TYPE);
        mDateFormat = android.text.format.DateFormat.getDateFormat(this);

        // The placeholder is added only on a fresh start. On restore the fragment manager brings
        // back the existing fragments, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, EmptyFragment.newInstance(mCPType)).commitAllowingStateLoss();
        }
    }

    /**
     * Builds the second line shown under a saved query: today's date in the device's short format,
     * a comma, then the service name.
     */
    private String makeSecondaryInfo() {
        String currentDate = mDateFormat.format(Calendar.getInstance().getTime());
        return currentDate + ", " + mCPType;
    }

    /**
     * The provider's MODE includes two-line storage, which is why a secondary text is kept
     * alongside each query.
     */
    private void saveSearchQueryAndResult(String query, String secondary) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                RecentOnlineSearchSuggestionProvider.AUTHORITY, RecentOnlineSearchSuggestionProvider.MODE);
        suggestions.saveRecentQuery(query, secondary);
    }

    @Override
    public void onBackPressed() {
        if (isSlidingUpPaneExpanded()) {
            collapseSlidingUpPane();
        } else {
            // Each search adds one back-stack entry, so a count of 1 means only the first results
            // are showing. Back then finishes the screen instead of returning to the placeholder.
            // With two searches the count is 2, and back pops to the first results.
            if(getSupportFragmentManager().getBackStackEntryCount() == 0 || getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    private void showResult(String query) {

        saveSearchQueryAndResult(query, makeSecondaryInfo());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(EmbeddedSearchFragment.TAG_SEARCH_FRAGMENT);
        if (prev != null) {
            ft.remove(prev);
        }

        // The tag is what onCreateOptionsMenu looks for to decide whether results already exist.
        // The commit allows state loss, so a search submitted while state is being saved is not
        // rejected.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, EmbeddedSearchFragment.newInstance(query, mCPType), EmbeddedSearchFragment.TAG_SEARCH_FRAGMENT).addToBackStack(null).commitAllowingStateLoss();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // This toggles the keyboard instead of hiding it, so the result depends on whether it is
        // currently shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // The action bar title becomes the query that was searched.
            actionBar.setTitle(query);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (inflateOptionsMenu(R.menu.ab_search, menu)) {
            setupSearchView(menu);

            // On a fresh start no results fragment exists, so the search item is expanded through
            // onOptionsItemSelected and the user can type at once.
            Fragment prev = getSupportFragmentManager().findFragmentByTag(EmbeddedSearchFragment.TAG_SEARCH_FRAGMENT);
            if (prev == null) {
                MenuItem searchMenuItem = menu.findItem(R.id.media_search_menu_item);
                onOptionsItemSelected(searchMenuItem);
            }
            restoreActionBar();
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.search_clear_suggestions :
                clearSearchHistory();
                return true;
            case R.id.media_search_menu_item :
                MenuItemCompat.expandActionView(item);
                return true;
            case android.R.id.home :
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void clearSearchHistory() {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                RecentOnlineSearchSuggestionProvider.AUTHORITY, RecentOnlineSearchSuggestionProvider.MODE);
        suggestions.clearHistory();
    }

    public void setupSearchView(Menu menu) {

        showToolbarProgressWheel(false);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The item is kept in the inherited field so the listeners below can collapse it after a
        // search.
        mSearchMenuItem = menu.findItem(R.id.media_search_menu_item);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);

        final EditText textView = (EditText) searchView.findViewById(R.id.search_src_text);

        // Suggestions and search behaviour follow this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(mCPType);
        searchView.setIconifiedByDefault(true);
        searchView.clearFocus();


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                showResult(query);
                MenuItemCompat.collapseActionView(mSearchMenuItem);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone triggers no search, and results load only on submit.
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Each suggestion row is a cursor row, and its first text column holds the query
                // that saveSearchQueryAndResult stored.
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                if(cursor != null) {
                    String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));

                    showResult(query);
                    textView.setText(query);
                    MenuItemCompat.collapseActionView(mSearchMenuItem);
                }

                return true;
            }
        });
    }

    /**
     * Placeholder shown before any search, displaying the text passed to newInstance, which this
     * activity sets to the service name. It falls back to "Search music" when there are no
     * arguments.
     */
    public static class EmptyFragment extends Fragment {
        private String message;

        public static EmptyFragment newInstance(String message) {
            EmptyFragment fragment = new EmptyFragment();

            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle bundle = getArguments();
            if (bundle != null) {
                message = bundle.getString("message");
            } else {
                message = "Search music";
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_search_empty, container, false);

            TextView tv = (TextView) view.findViewById(R.id.search_empty_text);
            tv.setText(message);

            return view;
        }
    }
}
