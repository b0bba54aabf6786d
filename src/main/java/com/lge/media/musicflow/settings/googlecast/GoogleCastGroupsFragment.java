/*
 * Shows the Cast groups sub-menu. One row opens a web page about groups, and another pushes the
 * how-to screen. Titles come from a string array and rows are matched by their text, so any other
 * title does nothing. The row layout, the hidden subtitle and the hidden description area follow
 * the same pattern as the main Cast menu.
 */
package com.lge.media.musicflow.settings.googlecast;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.util.DeviceUtils;

public class GoogleCastGroupsFragment extends BaseSettingsFragment {
    public static GoogleCastGroupsFragment newInstance() {
        return new GoogleCastGroupsFragment();
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.google_cast_setting_groups);
    }

    @Override
    public void createAdapter(View view) {
        // Takes both the adapter context and the inflater from mActivityReference.
        adapter = new ArrayAdapter<String>(mActivityReference.get(), R.layout.item_setting_list, titles) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) mActivityReference.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.item_setting_list, null);
                }
                TextView tvTitle = (TextView) convertView.findViewById(R.id.setting_list_item_title);
                tvTitle.setText(titles.get(position));

                TextView tvSubtitle = (TextView) convertView.findViewById(R.id.setting_list_item_subtitle);
                // No row on this screen shows a subtitle.
                tvSubtitle.setVisibility(View.GONE);

                // Only the row that opens a browser gets the open-browser hint after its title.
                // Other rows clear it, because views are recycled.
                if (titles.get(position).equals(getString(R.string.google_cast_setting_learn_about_cast_groups))) {
                    tvTitle.setContentDescription(titles.get(position) + ", " + getString(R.string.label_open_browser));
                } else {
                    tvTitle.setContentDescription(null);
                }

                return convertView;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadTitles(R.array.setting_google_cast_groups);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The description area of the base layout is not used here.
        view.findViewById(R.id.setting_description_layout).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The learn-about row opens an address from a string resource. The how-to row opens a new
        // screen.
        if (titles.get(position).equals(getResources().getString(R.string.google_cast_setting_learn_about_cast_groups))) {
            DeviceUtils.openUrlResource(getContext(), R.string.google_cast_learn_about_cast_groups_address);
        } else if (titles.get(position).equals(getResources().getString(R.string.google_cast_setting_how_to_cast_to_a_group))) {
            startFragment(GoogleCastHowToFragment.newInstance());
        }
    }
}
