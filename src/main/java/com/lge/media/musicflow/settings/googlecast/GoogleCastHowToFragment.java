/*
 * Shows a fixed help screen about casting to a group, with one button that opens a separate app by
 * its package name.
 */
package com.lge.media.musicflow.settings.googlecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.util.DeviceUtils;

public class GoogleCastHowToFragment extends BaseSettingsFragment {
    public static GoogleCastHowToFragment newInstance() {
        return new GoogleCastHowToFragment();
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.google_cast_setting_how_to_cast_to_a_group);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Inflates its own layout instead of calling super.onCreateView, so none of the base list
        // view appears here.
        view = inflater.inflate(R.layout.fragment_google_cast_to_groups, container, false);
        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name is passed as a literal. What happens when that app is not
                // installed depends on DeviceUtils.launchApp.
                DeviceUtils.launchApp(getContext(), "com.google.android.apps.chromecast.app");
            }
        });
        return view;
    }
}
