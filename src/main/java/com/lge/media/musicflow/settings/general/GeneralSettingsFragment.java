/*
 * Shows the general settings list and keeps two on/off flags, lock screen and the shake gesture,
 * in step with stored preferences. onCreate builds the row titles and reads both flags from
 * mPreferences. onItemClick flips the flag for the tapped row and asks the adapter to redraw. The
 * redraw in getView pushes the flag into that row's switch, and the switch's change listener then
 * writes the flag back to mPreferences and forwards it to the playback service or
 * MediaBaseActivity. Rows are told apart by their displayed text, not by their position.
 */
package com.lge.media.musicflow.settings.general;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.widget.SwitchCompatFix;

public class GeneralSettingsFragment extends BaseSettingsFragment {
    /**
     * Kept in memory between taps. onCreate loads it from the "lock_screen_on_off" key, and only
     * the switch listener saves it.
     */
    private boolean lockScreenOn = false;
    /**
     * Stays false on devices without an accelerometer, because it is read from "shake_phone" only
     * when that sensor is present.
     */
    private boolean shakePhoneOn = false;

    public static GeneralSettingsFragment newInstance() {
        return new GeneralSettingsFragment();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_general);
    }

    @Override
    public void createAdapter(View view) {
        // Every row uses item_setting_list. Rows are matched by comparing their text with string
        // resources, so the order of entries in the array does not matter.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_setting_list, titles) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycled rows keep their old switch state and listener, so each branch below
                // resets what it relies on.
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.item_setting_list, null);
                }

                final String item = getItem(position);
                TextView tvTitle = (TextView) convertView.findViewById(R.id.setting_list_item_title);
                final SwitchCompatFix switchCompat = (SwitchCompatFix) convertView.findViewById(R.id.setting_switch);

                // Three kinds of row get a visible switch. For the tutorial row, neither the
                // checked state nor anything in the listener is set here.
                if (item.equals(getString(R.string.lock_screen)) || item.equals(getString(R.string.tutorial)) || item.equals(getString(R.string.auto_music_play_gesture))) {
                    switchCompat.setTag(Integer.valueOf(position));
                    switchCompat.setVisibility(View.VISIBLE);
                    if (item.equals(getString(R.string.lock_screen))) {
                        switchCompat.setEnabled(true);
                        switchCompat.setChecked(lockScreenOn);
                    } else if (item.equals(getString(R.string.auto_music_play_gesture))) {
                        switchCompat.setChecked(shakePhoneOn);
                    }

                    // Persists the state held by the fragment, which is toggled in onItemClick
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (item.equals(getString(R.string.lock_screen))) {
                                mPreferences.edit().putBoolean("lock_screen_on_off", lockScreenOn).apply();
                                PlaybackService2 mediaPlayService = MediaBaseActivity.getMediaPlayService();
                                // If no service exists at this moment, only the preference is
                                // written and the service is not told.
                                if (mediaPlayService != null) {
                                    mediaPlayService.setLockScreenEnabled(lockScreenOn);
                                }
                            } else if (item.equals(getString(R.string.auto_music_play_gesture))) {
                                MediaBaseActivity.setShakePhoneEnabled(shakePhoneOn);
                                mPreferences.edit().putBoolean("shake_phone", shakePhoneOn).apply();
                            }
                        }
                    });
                } else {
                    // Clearing the listener keeps a recycled row that has no switch from saving a
                    // flag.
                    switchCompat.setOnCheckedChangeListener(null);
                    switchCompat.setVisibility(View.GONE);
                }

                tvTitle.setText(getItem(position));
                tvTitle.setSelected(true);

                TextView tvSubtitle = (TextView) convertView.findViewById(R.id.setting_list_item_subtitle);
                // Only the gesture row shows a subtitle. Other rows hide it, so a recycled view
                // does not keep stale text.
                if (getItem(position).equals(getString(R.string.auto_music_play_gesture))) {
                    tvSubtitle.setVisibility(View.VISIBLE);
                    tvSubtitle.setText(R.string.auto_music_play_gesture_description);
                    tvSubtitle.setSelected(true);
                } else {
                    tvSubtitle.setVisibility(View.GONE);
                }

                return convertView;
            }
        };
    }

    @Override
    public void setDescription(int resId) {
        // Ignores resId and always passes the general description.
        super.setDescription(R.string.general_description);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadTitles(R.array.general_list_array);
        // On API 21 and above the first array entry is dropped, so the list there is one shorter
        // than the array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            titles.remove(0);
        }
        // The gesture row is appended after the array entries, so when it is present it is always
        // the last row.
        if (DeviceUtils.hasAccelerometer(getActivity())) {
            titles.add(getString(R.string.auto_music_play_gesture));
            shakePhoneOn = mPreferences.getBoolean("shake_phone", false);
        }
        lockScreenOn = mPreferences.getBoolean("lock_screen_on_off", false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position is used directly as an index into titles. Example: tapping the lock screen row
        // flips lockScreenOn from false to true. The redraw below then calls setChecked(true), the
        // switch fires its listener, and true is saved.
        String item = titles.get(position);
        if (item.equals(getString(R.string.lock_screen))) {
            lockScreenOn = !lockScreenOn;
        } else if (item.equals(getString(R.string.auto_music_play_gesture))) {
            shakePhoneOn = !shakePhoneOn;
        }
        adapter.notifyDataSetChanged();
    }
}
