/*
 * Shows the Cast legal list. Its titles come from a string array, and three recognised titles each
 * open a web address taken from a string resource. Rows use the shared item_setting_list layout
 * with the subtitle hidden. The description area of the base layout is hidden in onCreateView.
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

public class GoogleCastLegalFragment extends BaseSettingsFragment {
    public static GoogleCastLegalFragment newInstance() {
        return new GoogleCastLegalFragment();
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.google_cast_setting_legal);
    }

    @Override
    public void createAdapter(View view) {
        // Both the adapter context and the inflater come from mActivityReference.
        adapter = new ArrayAdapter<String>(mActivityReference.get(), R.layout.item_setting_list, titles) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) mActivityReference.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.item_setting_list, null);
                }

                TextView tvTitle = (TextView) convertView.findViewById(R.id.setting_list_item_title);
                tvTitle.setText(titles.get(position));
                // Every row gets the open-browser hint, whatever its title. Because each row sets
                // it, a recycled view never keeps another row's text.
                tvTitle.setContentDescription(titles.get(position) + ", " + getString(R.string.label_open_browser));

                TextView tvSubtitle = (TextView) convertView.findViewById(R.id.setting_list_item_subtitle);
                // No row on this screen shows a subtitle.
                tvSubtitle.setVisibility(View.GONE);

                return convertView;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadTitles(R.array.setting_google_cast_legal);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The description area of the base layout is not used on this screen.
        view.findViewById(R.id.setting_description_layout).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Terms, privacy and licence rows each open their own address resource. A title that
        // matches none of the three is ignored.
        if (titles.get(position).equals(getResources().getString(R.string.google_cast_setting_terms_of_service))) {
            DeviceUtils.openUrlResource(getContext(), R.string.google_cast_terms_of_service_address);
        } else if (titles.get(position).equals(getResources().getString(R.string.google_cast_setting_privacy_of_policy))) {
            DeviceUtils.openUrlResource(getContext(), R.string.google_cast_privacy_policy_address);
        } else if (titles.get(position).equals(getResources().getString(R.string.google_cast_setting_open_source_license))) {
            DeviceUtils.openUrlResource(getContext(), R.string.google_cast_open_source_license_address);
        }
    }
}
