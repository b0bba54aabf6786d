/*
 * Builds the list of music services for the online-services screen from the speaker's
 * content-provider response plus the phone's installed apps, and handles taps on that list.
 * setCPlist posts to the main thread, rebuilds the inherited mDataList and the separate mC4AList,
 * appends installed packages, then refreshes the adapter. onStart later prunes installed-app
 * entries whose app is no longer enabled. A tap opens EmbeddedActivity for embedded services;
 * other services launch their app over Bluetooth, but only once a music-flow speaker route is
 * selected, asking through RouteSelectDialog if none is.
 */
package com.lge.media.musicflow.onlineservice.embedded;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.applist.HomeAppsFragment;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineService;
import com.lge.media.musicflow.onlineservice.OnlineServiceFragment;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ContentsProviderListResponse;
import com.lge.media.musicflow.route.model.OnlineServiceListItem;
import com.lge.media.musicflow.util.DeviceUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class EmbeddedFragment extends OnlineServiceFragment {
    public static String TAG = EmbeddedFragment.class.getSimpleName();

    /**
     * C4A entries from the latest successful response, kept apart from mDataList and cleared and
     * refilled on each successful setCPlist; each name carries a "_c4a" suffix.
     */
    public ArrayList<OnlineService> mC4AList = new ArrayList();

    /**
     * Reads every music-cover row into a map keyed by service name in query order; a later row
     * with a duplicate name replaces the value but keeps the first key's position. Returns null
     * when the helper is null or the query throws SQLException.
     */
    private LinkedHashMap<String, com.lge.media.musicflow.musiccover.OnlineService> getFavoriteList() {
        try {
            PlaylistsDbHelper playlistsDbHelper = OpenHelperManager.getHelper(getActivity(), PlaylistsDbHelper.class);
            if (playlistsDbHelper != null) {
                LinkedHashMap<String, com.lge.media.musicflow.musiccover.OnlineService> favoriteMap = new LinkedHashMap();
                for (com.lge.media.musicflow.musiccover.OnlineService item :playlistsDbHelper.getMusicCoverDao().queryBuilder().query()) {
                    favoriteMap.put(item.getName(), item);
                }
                return favoriteMap;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static EmbeddedFragment newInstance() {
        return new EmbeddedFragment();
    }

    @Override
    protected void handleOnClickItem(final int position) {
        OnlineService onlineService = mDataList.get(position);
        // Final so the route dialog's callback below can still launch this package after the user
        // picks a speaker.
        final String packageName = onlineService.getPackageName();
        // The speaker's embedded services (all local ones but Spotify, whose app is launched) are
        // browsed in EmbeddedActivity.
        if (onlineService.isLocal() && OnlineService.ServiceProvider.fromName(onlineService.getName(), getResources()) != OnlineService.ServiceProvider.SPOTIFY) {
            startActivity(new Intent(getActivity(), EmbeddedActivity.class).putExtra("type", onlineService.getName()));
            return;
        }

        // Non-embedded services are external apps, launched only while the selected route is a
        // music-flow speaker.
        MediaRouter mediaRouter = getMediaRouter();
        MusicFlowRoute musicFlowRoute = MusicFlowRoute.fromRoute(mediaRouter.getSelectedRoute());
        if (musicFlowRoute.isMusicFlow()) {
            launchPackageWithBluetooth(packageName);
        } else {
            // Rather than dropping the tap, the dialog lets the user pick a speaker and launches
            // the same package from its callback, which RouteSelectDialog fires only after an
            // enabled route was selected.
            RouteSelectDialog.newInstance().show(getActivity().getSupportFragmentManager(), new RouteSelectDialog.RouteSelectListener() {
                @Override
                public void onRouteSelected() {
                    launchPackageWithBluetooth(packageName);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(getString(R.string.navigation_online_services));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Removes entries whose app is no longer enabled, walking with the iterator so removal
        // during the loop is allowed; entries that are local, C4A, or not isUnchanged are always
        // kept.
        if (!mDataList.isEmpty()) {
            Iterator<OnlineService> iterator = mDataList.iterator();
            while (iterator.hasNext()) {
                OnlineService item = iterator.next();
                if (item.isUnchanged() && !item.isLocal() && !item.isC4a() && !DeviceUtils.isAppEnabled(getActivity(), item.getPackageName())) {
                    iterator.remove();
                }
            }
            mOnlineServiceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setCPlist(final ContentsProviderListResponse response) {
        // Posting to the main looper keeps all list changes and the adapter refresh on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // On a failed response only the installed packages are appended; mDataList is not
                // cleared first, so existing entries stay.
                if (!response.isResultOk()) {
                    mDataList.addAll(HomeAppsFragment.getAllPackages(EmbeddedFragment.this.getActivity()));
                } else {
                    mDataList.clear();
                    mC4AList.clear();
                    ArrayList<OnlineServiceListItem> c4AList = response.getC4AList(getActivity());
                    // Without a C4A list, each plain provider name recognised as a cast provider
                    // becomes an entry with no package id.
                    if(c4AList.isEmpty()) {
                        for (String cp : response.getCPlist(getActivity())) {
                            if (OnlineService.ServiceProvider.isCastProvider(cp, getActivity())) {
                                mDataList.add(new OnlineService(null, cp, false, true));
                            }
                        }
                    } else {
                        // With a C4A list, non-C4A cast providers go to mDataList with their
                        // package id, while C4A items go to mC4AList only if pkgId is non-empty
                        // and not "ffff" in any case; e.g. {C4A=true, cpName="X", pkgId="abc"}
                        // becomes an entry named "X_c4a".
                        for (OnlineServiceListItem item :c4AList) {
                            if (!item.C4A) {
                                if (OnlineService.ServiceProvider.isCastProvider(item.cpName, getActivity())) {
                                    mDataList.add(new OnlineService(item.pkgId, item.cpName, false, true));
                                }
                            } else if (!TextUtils.isEmpty(item.pkgId) && !"ffff".equalsIgnoreCase(item.pkgId)) {
                                mC4AList.add(new OnlineService(item.pkgId, item.cpName + "_c4a", false, false));
                            }
                        }
                    }
                    // Installed apps are appended after the speaker's services, so they always
                    // come last in the list.
                    mDataList.addAll(HomeAppsFragment.getAllPackages(EmbeddedFragment.this.getActivity()));
                }

                mOnlineServiceAdapter.notifyDataSetChanged();
            }
        });
    }
}
