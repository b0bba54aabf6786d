/*
 * Screen for picking apps to add: an AppListLoader fills an AppListAdapter, and apps already in
 * the "current_package_list" passed in the fragment arguments are listed first and pre-checked.
 * The static helpers work on their own: they read stored package sets from the
 * "custom_packages_prefs" preferences and turn each installed, enabled package into an
 * OnlineService. onLoadFinished reads the package list and adapter that onCreate sets up, and the
 * instance is retained so both survive configuration changes.
 */
package com.lge.media.musicflow.applist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.apps.AppEntry;
import com.lge.media.musicflow.apps.AppListLoader;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineService;
import com.lge.media.musicflow.util.DeviceUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class HomeAppsFragment extends SpeakerRouteFragment implements LoaderManager.LoaderCallbacks<List<AppEntry>> {
    public static final String TAG = "d";
    /**
     * Index 0 holds the checked package set and index 1 the unchecked one; each stored entry
     * carries the package name after a '|'.
     */
    private static final String[] PREF_KEYS = {"checked_packages_set_for_home", "unchecked_packages_set_for_home"};
    /**
     * Orders apps by name with the default-locale Collator, falling back to package name when
     * either name is null or the names compare equal; a null ApplicationInfo compares equal to
     * anything.
     */
    private static final Comparator<ApplicationInfo> appComparator = new Comparator() {
        private Collator collator = Collator.getInstance();

        public int compareApps(ApplicationInfo a, ApplicationInfo b) {
            int result = 0;
            if (a != null && b != null) {
                if (a.name != null && b.name != null) {
                    result = this.collator.compare(a.name, b.name);
                }
                if (result == 0) {
                    result = this.collator.compare(a.packageName, b.packageName);
                }
            }
            return result;
        }

        @Override
        public int compare(Object x, Object y) {
            return compareApps((ApplicationInfo) x, (ApplicationInfo) y);
        }
    };
    private AppListAdapter adapter;
    private ArrayList<OnlineService> currentPackages = null;

    /**
     * Checked services come first, then unchecked, each group in its own sorted order; a package
     * stored under both keys appears once in each group.
     */
    public static List<OnlineService> getAllPackages(Context context) {
        List<OnlineService> packages = new ArrayList<>();
        packages.addAll(getCheckedPackages(context));
        packages.addAll(getUncheckedPackages(context));
        return packages;
    }

    public static List<OnlineService> getCheckedPackages(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("custom_packages_prefs", Context.MODE_PRIVATE);
        PackageManager pm = context.getPackageManager();
        Set<String> packagenames = preferences.getStringSet(PREF_KEYS[0], null);
        List<OnlineService> checked = new ArrayList<>();
        if (packagenames != null) {
            ArrayList<String> lst = new ArrayList<>(packagenames.size());
            lst.addAll(packagenames);
            // Sorting is on the whole stored string, so the order follows the text before the '|',
            // not the package name alone; an entry without a '|' gives indexOf -1, and the whole
            // string is used as the package name.
            Collections.sort(lst);
            Iterator<String> it = lst.iterator();
            while (it.hasNext()) {
                String name = it.next();
                try {
                    // The package name follows the '|' separator in each stored entry
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(name.substring(name.indexOf("|") + 1), 0);
                    // Uninstalled packages (NameNotFoundException, skipped) and packages that
                    // DeviceUtils reports as disabled are left out, so the result can be shorter
                    // than the stored set.
                    if (applicationInfo != null && DeviceUtils.isAppEnabled(context, applicationInfo.packageName)) {
                        // The label gets a fixed suffix appended; the third constructor argument
                        // is true here and false in getUncheckedPackages, which is otherwise the
                        // same.
                        checked.add(new OnlineService(applicationInfo.packageName, applicationInfo.loadLabel(pm).toString() + "_btfi", true, false));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return checked;
    }

    public static List<OnlineService> getUncheckedPackages(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("custom_packages_prefs", Context.MODE_PRIVATE);
        PackageManager pm = context.getPackageManager();
        Set<String> packagenames = preferences.getStringSet(PREF_KEYS[1], null);
        List<OnlineService> unchecked = new ArrayList<>();
        if (packagenames != null) {
            ArrayList<String> lst = new ArrayList<>(packagenames.size());
            lst.addAll(packagenames);
            Collections.sort(lst);
            Iterator<String> it = lst.iterator();
            while (it.hasNext()) {
                String name = it.next();
                try {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(name.substring(name.indexOf("|") + 1), 0);
                    if (applicationInfo != null && DeviceUtils.isAppEnabled(context, applicationInfo.packageName)) {
                        unchecked.add(new OnlineService(applicationInfo.packageName, applicationInfo.loadLabel(pm).toString() + "_btfi", false, false));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return unchecked;
    }

    @Override
    public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
        // The progress bar stays up until onLoadFinished hides it.
        setProgressBarVisibility(true);
        return new AppListLoader(getContext().getApplicationContext());
    }

    @Override
    public void onLoaderReset(Loader<List<AppEntry>> loader) {
        this.adapter.setApps(null);
    }

    @Override
    public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {
        String packageName = getContext().getPackageName();
        LinkedList<AppEntry> selected = new LinkedList<>();
        Iterator<AppEntry> dataIt = data.iterator();
        // Apps already in the current package list move to the front, checked;
        // this app itself is dropped from the list.
        while (dataIt.hasNext()) {
            AppEntry app = dataIt.next();
            String appPackageName = app.getInfo().packageName;
            // Entries without a package name stay in data and end up in the unselected tail.
            if (appPackageName == null) {
                continue;
            }
            // This app's own package skips the block and is removed below, so it never shows in
            // the list.
            if (!packageName.equals(appPackageName)) {
                // With no current list, every other app stays in the unselected tail in loader
                // order.
                if (this.currentPackages == null) {
                    continue;
                }
                OnlineService matched = null;
                for (OnlineService onlineService : this.currentPackages) {
                    // Only services with isUnchanged true and a non-null package name can match,
                    // and the first match wins.
                    if (onlineService != null && onlineService.isUnchanged() && onlineService.getPackageName() != null && appPackageName.equals(onlineService.getPackageName())) {
                        matched = onlineService;
                        break;
                    }
                }
                if (matched == null) {
                    continue;
                }
                app.setChecked(true);
                // Matched apps that are local or isC4a stay checked, but the adapter greys them
                // out and locks them.
                app.setEnabled(!matched.isLocal() && !matched.isC4a());
                selected.add(app);
            }
            // Removing matched and own-package entries from data in place leaves only the
            // unmatched ones, which addAll appends after the selected ones; for example, data [A,
            // B, self, C] with only C current gives [C, A, B].
            dataIt.remove();
        }
        selected.addAll(data);
        this.adapter.setApps(selected);
        setProgressBarVisibility(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            // Uses loader id 0; after a restore the loader is restarted, so the list is rebuilt
            // from a fresh load rather than reusing an older result.
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter and the entries' checked states across
        // configuration changes.
        setRetainInstance(true);
        // Arguments must be set; if the key is missing, currentPackages is null and no app is
        // pre-selected.
        this.currentPackages = getArguments().getParcelableArrayList("current_package_list");
        this.adapter = new AppListAdapter(getContext());
        // Stable ids come from getItemId, which returns the position.
        this.adapter.setHasStableIds(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_recycler, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(this.adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAnimation(null);
        setActionBarTitle(getString(R.string.add_application));
        return rootView;
    }
}
