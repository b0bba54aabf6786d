/*
 * Top-level settings menu showing the setting_array titles, plus a Developer row when that
 * preference is on. Each row opens SettingsActivity with the row index as position_for_direct.
 * Some rows are gated on speaker availability or firmware version and show an alert instead. The
 * fragment listens for routes between attach and detach, and it rescans speakers and broadcasts a
 * device refresh on every start.
 */
package com.lge.media.musicflow.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.util.DeviceUtils;

public class SettingsFragment extends BaseSettingsFragment implements MediaRouteService.RouteListener {

    /**
     * -1 means no entry. Any other value makes onCreate open that entry at once.
     */
    public static SettingsFragment newInstance(int position) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("position_for_direct", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings);
    }

    @Override
    public void setDescription(int textId) {
        // Ignores textId, so the base class's setDescription(-1) call still shows the settings
        // description.
        super.setDescription(R.string.settings_description);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MediaRouteService.addRouteListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        loadTitles(R.array.setting_array);
        if (mPreferences.getBoolean(".developer.enabled", false)) {
            // Appended after the array entries, so its row index equals the array's length.
            titles.add("Developer");
        }

        // Only on a fresh create, so a restored fragment does not launch the screen again.
        if(savedInstanceState == null) {
            int position = getArguments().getInt("position_for_direct", -1);
            if (position != -1) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("position_for_direct", position);
                getActivity().startActivityForResult(intent, 9);

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, leaving this screen with none.
        menu.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MediaRouteService.removeRouteListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cases 1, 2 and 4 only check preconditions and then fall through to the launch below.
        // Case 7 opens the privacy-policy link and never launches. Other rows launch directly.
        switch (position) {
            case 1:
                // Requires at least one compatible speaker.
                if (!hasSpeakersWithBridge()) {
                    showAlertDialog();
                    return;
                }
                break;
            case 2:
                // Requires at least one speaker.
                if (!hasSpeakers()) {
                    showAlertDialog();
                    return;
                }
                break;
            case 4:
                // If the Developer settings option is not enabled, check for compatible, up-to-date speakers.
                if (!mPreferences.getBoolean(".developer.enabled", false)) {
                    if (!hasSpeakersWithBridge()) {
                        showAlertDialog();
                        return;
                    }
                    if (UpdateVersionCheckAPI.needToUpdateSpeakers("4.910.41121.C", true)) {
                        showUpdateAlertDialog(true);
                        return;
                    }
                }
                break;
            case 7:
                DeviceUtils.openUrlResource(getContext(), R.string.privacy_policy_link);
                return;
        }

        // The row index is passed unchanged, and SettingsActivity.openDirectSettings maps it to a
        // fragment.
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("position_for_direct", position);
        getActivity().startActivityForResult(intent, 9);
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {

    }

    @Override
    public void onRouteRemoved(MusicFlowRoute route) {
    }

    @Override
    public void onRouteSelected(MusicFlowRoute route) {

    }

    @Override
    public void onRouteUnselected(MusicFlowRoute route) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning from a settings screen rescans and refreshes.
        scanSpeakers();
        broadcastRefresh();
    }
}
