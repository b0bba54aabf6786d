/*
 * Lists the entries of a content-provider list response that are flagged C4A, and on tap launches
 * the chosen app or offers to install it. mDataList and mOnlineServiceAdapter are shared with
 * OnlineServiceFragment. setCPlist refills the list and then has the adapter redraw on the main
 * thread. The options menu is emptied, and the navigation section is marked when the fragment
 * attaches.
 */
package com.lge.media.musicflow.onlineservice.googlecast;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineService;
import com.lge.media.musicflow.onlineservice.OnlineServiceFragment;
import com.lge.media.musicflow.route.model.ContentsProviderListResponse;
import com.lge.media.musicflow.route.model.OnlineServiceListItem;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.List;

public class GoogleCastServiceFragment extends OnlineServiceFragment {

    public static GoogleCastServiceFragment newInstance() {
        return new GoogleCastServiceFragment();
    }

    @Override
    protected void handleOnClickItem(int position) {
        OnlineService service = mDataList.get(position);

        // An installed and enabled package is launched directly; otherwise the install dialog is
        // shown for the same package id.
        if (DeviceUtils.isAppEnabled(getActivity(), service.getPackageName())) {
            DeviceUtils.launchApp(getActivity(), service.getPackageName());
        } else {
            DeviceUtils.showInstallDialog(getActivity(), service.getPackageName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        setActionBarTitle(getString(R.string.google_cast_setting_ready_apps));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MediaBaseActivity) getActivity()).onSectionAttached(R.id.nav_google_cast_services);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes items that the activity or other fragments added, so this
        // screen shows none.
        menu.clear();
    }

    @Override
    protected void setCPlist(ContentsProviderListResponse cpList) {
        // A failed response leaves the current list and the adapter unchanged.
        if (cpList.isResultOk()) {
            mDataList.clear();
            List<OnlineServiceListItem> onlineServiceListItems;

            onlineServiceListItems = cpList.getC4AList(getActivity());

            for (OnlineServiceListItem item : onlineServiceListItems) {
                // Only C4A items whose package id is non-empty and not "ffff" (compared ignoring
                // case) are kept. Each is stored under its cpName with "_c4a" appended, so "Radio"
                // becomes "Radio_c4a".
                if (item.C4A && !TextUtils.isEmpty(item.pkgId) && !"ffff".equalsIgnoreCase(item.pkgId)) {
                    mDataList.add(new OnlineService(item.pkgId, item.cpName + "_c4a", false, false));
                }
            }

            // The refresh is posted to the main looper so the adapter is notified on the UI
            // thread, whichever thread called setCPlist.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mOnlineServiceAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
