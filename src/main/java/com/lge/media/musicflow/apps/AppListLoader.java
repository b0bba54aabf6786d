/*
 * Loads, off the main thread, every installed app that has a launch intent as an AppEntry list
 * sorted by label, and keeps the last list. The loader framework calls onStartLoading, which
 * delivers the cached list again and starts a new load only when nothing is cached or content has
 * changed. deliverResult stores each result even while the loader is stopped, and onReset drops
 * the cache.
 */
package com.lge.media.musicflow.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the installed apps that can be launched, sorted by label.
 */
public class AppListLoader extends AsyncTaskLoader<List<AppEntry>> {
    private List<AppEntry> apps;

    public AppListLoader(Context context) {
        super(context);
    }

    @Override
    public List<AppEntry> loadInBackground() {
        PackageManager pm = getContext().getPackageManager();
        List<AppEntry> entries = new ArrayList<>();
        // Flags 0 asks for no extra metadata; apps that have no launch intent are skipped by the
        // check below.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (pm.getLaunchIntentForPackage(info.packageName) != null) {
                entries.add(new AppEntry(info, info.loadLabel(pm).toString()));
            }
        }
        // Collator orders labels by the current locale's rules, so "apple" comes before "Zoom",
        // although uppercase Z has the lower char code.
        final Collator collator = Collator.getInstance();
        Collections.sort(entries, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a, AppEntry b) {
                return collator.compare(a.getLabel(), b.getLabel());
            }
        });
        return entries;
    }

    @Override
    public void deliverResult(List<AppEntry> data) {
        // The list is cached before the started check, so a result that arrives while stopped is
        // still shown on the next start.
        apps = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (apps != null) {
            deliverResult(apps);
        }
        if (takeContentChanged() || apps == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        apps = null;
    }
}
