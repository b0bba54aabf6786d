/*
 * Shows the Google Cast settings menu as a plain list of titles loaded from a string array, with
 * no switches or subtitles. Tapping a row does one of two things: it opens a web page whose
 * address comes from a string resource, or it pushes the groups or legal sub-screen through
 * startFragment. Rows are recognised by comparing their text with string resources, so a title
 * that matches none of them does nothing when tapped.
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

public class GoogleCastFragment extends BaseSettingsFragment {
    public static GoogleCastFragment newInstance() {
        return new GoogleCastFragment();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_google_cast);
    }

    @Override
    public void createAdapter(View view) {
        // The adapter's context comes from mActivityReference rather than getActivity, and the
        // same reference supplies the inflater below.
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

                // The two rows that open a browser get a spoken hint: the title, then ", ", then
                // the open-browser label. Other rows clear it, so a recycled view does not keep
                // the hint.
                if (titles.get(position).equals(getString(R.string.google_cast_setting_learn_more))) {
                    tvTitle.setContentDescription(titles.get(position) + ", " + getString(R.string.label_open_browser));
                } else if (titles.get(position).equals(getString(R.string.google_cast_setting_ready_apps))) {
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
        loadTitles(R.array.setting_google_cast);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Reuses the base layout but hides its description area on this screen.
        view.findViewById(R.id.setting_description_layout).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Each branch compares the tapped title with one resource string, and the first match
        // wins. A title that matches no branch is ignored.
        if (titles.get(position).equals(getResources().getString(R.string.google_cast_setting_learn_more))) {
            DeviceUtils.openUrlResource(getContext(), R.string.google_cast_learn_cast_address);
        } else if (titles.get(position).equals(getResources().getString(R.string.google_cast_setting_ready_apps))) {
            DeviceUtils.openUrlResource(getContext(), R.string.google_cast_ready_apps_address);
        } else if (titles.get(position).equals(getResources().getString(R.string.google_cast_setting_groups))) {
            startFragment(GoogleCastGroupsFragment.newInstance());
        } else if (titles.get(position).equals(getResources().getString(R.string.google_cast_setting_legal))) {
            startFragment(GoogleCastLegalFragment.newInstance());
        }
    }
}
