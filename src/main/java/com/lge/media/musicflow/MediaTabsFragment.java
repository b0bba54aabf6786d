/*
 * Shows a tabbed pager of media list pages on top of a speaker route fragment. Subclasses supply
 * the adapter and the start page; onCreate builds the adapter, and onCreateView binds it to the
 * pager and links the activity's shared tab bar to it. Switching pages refreshes the other pages,
 * restores the genres progress bar on the selected one, resumes its image loads and collapses an
 * open search view. onStart asks for storage read permission when it is missing. A granted
 * request, or a later start with the static PermissionUtils flag set, leads to reloadContent,
 * which reloads every cursor page and checks for a database route address.
 */
package com.lge.media.musicflow;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;

import com.lge.media.musicflow.genres.GenresFragment;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.util.PermissionUtils;

/**
 * Subclasses implement createAdapter and getStartPosition. The adapter outlives view recreation
 * because onCreate only builds it when none exists yet.
 */
public abstract class MediaTabsFragment extends SpeakerRouteFragment {

    protected TabLayout tabs;
    protected ViewPager pager;
    protected TabsPagerAdapter pagerAdapter;
    /**
     * Set by reloadContent: true when no database route address was found, false once
     * onRouteAvailable has been called.
     */
    protected boolean routeAddressMissing;

    /**
     * Page count and titles come from the titles array given at construction, while subclasses
     * supply the pages themselves, so the array needs one title per page.
     */
    public abstract class TabsPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        private String titles[];

        public TabsPagerAdapter(android.support.v4.app.FragmentManager fm, String titles[]) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    protected abstract TabsPagerAdapter createAdapter();

    protected abstract int getStartPosition();

    /**
     * instantiateItem hands back the page the pager adapter already holds or creates it, so every
     * position is visited, but only CursorMediaFragment pages reload their data. The route address
     * check then decides whether onRouteAvailable runs.
     */
    public void reloadContent() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment item = (Fragment) pagerAdapter.instantiateItem(pager, i);
            if (item instanceof CursorMediaFragment) {
                ((CursorMediaFragment) item).loadData();
            }
        }
        if (getDatabaseRouteAddress() != null) {
            routeAddressMissing = false;
            onRouteAvailable();
        } else {
            routeAddressMissing = true;
        }
    }

    /**
     * Hook for subclasses that does nothing by default; reloadContent calls it only when a
     * database route address exists.
     */
    protected void onRouteAvailable() {
    }

    @Override
    public void onAttach(Activity activity) {
        // After super, the host is cast to MediaBaseActivity, so any other host type fails here.
        super.onAttach(activity);
        ((MediaBaseActivity)getActivity()).onSectionAttached(R.id.nav_music_server);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once per fragment instance, so a view recreated by onCreateView
        // reuses the same adapter.
        if (pagerAdapter == null) {
            pagerAdapter = createAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_tabs, container, false);

        // The tab bar belongs to the host MediaTabsActivity rather than to this layout, so the
        // host must be of that type.
        tabs = ((MediaTabsActivity) getActivity()).getTabs();

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Using the page count as the offscreen limit keeps every page alive, which lets
        // reloadContent and the page listener reach all of them; with 4 tabs the limit is 4.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        // Linking tabs to the pager is posted, so it runs later on the UI thread after this view
        // creation has returned.
        tabs.post(new Runnable() {
            @Override
            public void run() {
                tabs.setupWithViewPager(pager);
            }
        });
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs) {

            @Override
            public void onPageSelected(int position) {
                // Refresh the pages that are not selected and hide the genres progress bar there;
                // on the selected page show it again while it is still loading.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Every page is cast to MediaListFragment, so each page the adapter creates
                    // must be one.
                    MediaListFragment item = (MediaListFragment) pagerAdapter.instantiateItem(pager, i);
                    if (i == position) {
                        // The genres progress bar comes back only if that page is still loading;
                        // leaving the page hides it again in the else branch.
                        if (item instanceof GenresFragment && ((GenresFragment) item).isLoading) {
                            item.setProgressBarVisibility(true);
                        }
                        // Resumes image requests that were tagged with this page's fragment tag.
                        com.squareup.picasso.Picasso.with(getActivity()).resumeTag(item.getTag());
                        // The tab strip is the tab layout's first child. The focus event type used
                        // here needs API 16, hence the version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            ViewGroup tabStrip = (ViewGroup) tabs.getChildAt(0);
                            View selectedTab = tabStrip.getChildAt(i);
                            // getChildAt returns null for an index the strip does not have yet,
                            // for example before the posted setup has added the tabs.
                            if (selectedTab != null) {
                                selectedTab.sendAccessibilityEvent(
                                        AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                            }
                        }
                    } else {
                        // Pages that are not selected are refreshed only if they implement
                        // Refreshable.
                        if (item instanceof Refreshable) {
                            ((Refreshable) item).refresh();
                        }
                        if (item instanceof GenresFragment) {
                            item.setProgressBarVisibility(false);
                        }
                    }
                }
                // getActivity can return null once the fragment is detached, so the search view
                // collapse is guarded.
                MediaTabsActivity activity = (MediaTabsActivity) getActivity();
                if (activity != null) {
                    MenuItem searchViewItem = activity.getSearchMenuItem();
                    if (searchViewItem != null) {
                        if (MenuItemCompat.isActionViewExpanded(searchViewItem)) {
                            MenuItemCompat.collapseActionView(searchViewItem);
                        }
                    }
                }
            }
        });
        pager.setCurrentItem(getStartPosition());
        tabs.post(new Runnable() {
            @Override
            public void run() {
                // The listener removes itself on its first call, so the tab mode is decided once,
                // from the first measured layout.
                tabs.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // removeOnGlobalLayoutListener exists from API 16 on; older
                                // versions only have the deprecated name.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    tabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    tabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                                // Use fixed, filling tabs when they all fit into the tab layout.
                                if (tabs.getChildAt(0).getMeasuredWidth() <= tabs.getMeasuredWidth()) {
                                    // Otherwise the layout keeps its current mode. For example, a
                                    // strip measured at 600px inside a 720px layout switches to
                                    // fixed tabs that fill the width.
                                    tabs.setTabMode(TabLayout.MODE_FIXED);
                                    tabs.setTabGravity(TabLayout.GRAVITY_FILL);
                                }
                            }
                        });
            }
        });
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clearing storageAllowed on every permission result lets the !storageAllowed check in
        // onStart pass again on a later start.
        PermissionUtils.storageAllowed = false;
        // Request code 1 matches the storage request made in onStart.
        if (requestCode == 1) {
            // A granted result starts the data manager's refresh thread if there is one, reloads
            // the pages now and clears locationAllowed, so onStart does not reload a second time.
            // An empty or denied result sets locationAllowed, so a later start that finds the
            // permission granted will reload.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (MediaRouteService.dataManager != null) {
                    MediaRouteService.dataManager.startRefreshThread(getContext());
                }
                reloadContent();
                PermissionUtils.locationAllowed = false;
            } else {
                PermissionUtils.locationAllowed = true;
            }
        }
    }

    @Override
    public void onStart() {
        // Reloads when storage permission is present and the flag is set, for example by an
        // earlier denied result. Otherwise it requests READ_EXTERNAL_STORAGE with code 1, but only
        // when the permission is missing, storageAllowed is false and the API level is 16 or
        // higher, where that permission constant exists.
        if (PermissionUtils.hasStoragePermission(getContext()) &&
                PermissionUtils.locationAllowed) {
            PermissionUtils.locationAllowed = false;
            reloadContent();
        } else {
            if (!PermissionUtils.hasStoragePermission(getContext())) {
                if (!PermissionUtils.storageAllowed) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                1, true);
                    }
                }
            }
        }
        // super.onStart runs after the permission checks, so reloadContent can run before the base
        // class starts.
        super.onStart();
    }
}
