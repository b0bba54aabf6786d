/*
 * Shows date and time settings as a list with an automatic time-zone switch and a row for choosing
 * a zone, and pushes the chosen zone ID to every speaker when the screen stops. onCreate loads the
 * saved choice from preferences, or the device zone when automatic, and builds a list of named
 * zones sorted by offset. The adapter draws the switch row and the set-zone row from that state.
 * Picking the zone row opens TimeZoneDialogFragment, whose answer comes back through
 * onActivityResult. onStop sends SpeakerTimeZoneRequest to each route and saves the four values.
 */
package com.lge.media.musicflow.settings.timezone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.SpeakerTimeZoneRequest;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.widget.SwitchCompatFix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class RoomSettingsFragment extends BaseSettingsFragment {
    /**
     * Orders zones by raw UTC offset, smallest first, ignoring daylight saving; Collections.sort
     * is stable, so zones with equal offsets keep the order getAvailableIDs gave them.
     */
    private static final Comparator<java.util.TimeZone> offsetComparator =
                                                  new Comparator<java.util.TimeZone>() {
                    private int compareOffset(java.util.TimeZone a, java.util.TimeZone b) {
                        return a.getRawOffset() - b.getRawOffset();
                    }

                    public int compare(java.util.TimeZone a, java.util.TimeZone b) {
                        return compareOffset(a, b);
                    }
                };
    /**
     * Read from preferences in onCreate. While it is true, the zone values follow the device and
     * the set-zone row is disabled.
     */
    private boolean autoTimeZone = true;
    /**
     * These three values form the set-zone subtitle and are saved in onStop; zoneId is also what
     * the speakers receive.
     */
    private String zoneId;
    private String longName;
    private String shortName;

    /**
     * Filled once in onCreate and handed to the selection dialog.
     */
    private ArrayList<java.util.TimeZone> zones = new ArrayList<java.util.TimeZone>();

    /**
     * Only the automatic row gets a visible switch; getView hides the switch first, so recycled
     * rows with other titles keep it hidden.
     */
    private void bindAutoSwitch(SwitchCompat setting, int position) {
        if (titles.get(position).equals(getString(R.string.date_time_automatic_time_zone))) {
            setting.setChecked(autoTimeZone);
            setting.setVisibility(View.VISIBLE);
        }
    }

    public static RoomSettingsFragment newInstance() {
        return new RoomSettingsFragment();
    }

    /**
     * Reads the device default zone through a new calendar; display names use daylight=false, so
     * the standard-time name shows even during daylight saving.
     */
    private void refreshZoneInfo() {
        GregorianCalendar calendar = new GregorianCalendar();
        zoneId = calendar.getTimeZone().getID();
        longName = calendar.getTimeZone().getDisplayName(false, java.util.TimeZone.LONG);
        shortName = calendar.getTimeZone().getDisplayName(false, java.util.TimeZone.SHORT);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_date_time);
    }

    @Override
    public void createAdapter(View view) {
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_setting_list, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Rows are recycled, so every visibility, enabled state and colour below is set on
                // each call rather than only when the row is inflated.
                if (view == null) {
                    LayoutInflater inflater =
                                (LayoutInflater) getActivity().getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.item_setting_list, null);
                }

                RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.item_layout);
                TextView text = (TextView) view.findViewById(R.id.setting_list_item_title);
                text.setText(titles.get(position));

                TextView info = (TextView) view.findViewById(R.id.setting_list_item_subtitle);
                info.setVisibility(View.GONE);
                SwitchCompatFix setting =
                            (SwitchCompatFix) view.findViewById(R.id.setting_switch);
                setting.setVisibility(View.GONE);
                bindAutoSwitch(setting, position);

                if (titles.get(position).equals(getString(R.string.date_time_automatic_time_zone))) {
                    info.setVisibility(View.VISIBLE);
                    info.setText(getString(R.string.date_time_automatic_time_zone_description));
                } else  if (titles.get(position).equals(
                            getString(R.string.date_time_set_time_zone))) {
                    info.setVisibility(View.VISIBLE);
                    // The subtitle is the short name, the zone ID and the long name, joined by a
                    // comma and a space.
                    info.setText(shortName + ", " + zoneId + ", " + longName);
                    // The row is enabled and black only in manual mode, which matches onItemClick
                    // opening the dialog only then.
                    if (!autoTimeZone) {
                        layout.setEnabled(true);
                        text.setEnabled(true);
                        text.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.black));
                    } else {
                        layout.setEnabled(false);
                        text.setEnabled(false);
                        text.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.gray));
                    }
                }
                return view;
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the zone dialog's request code updates the values, and the result code is not
        // checked; the list is refreshed for any request.
        if (requestCode == MultiroomDialogFragment.TIMEZONE_SELECTION_REQUEST_CODE) {
            longName = data.getStringExtra("timezone_selection_name");
            shortName = data.getStringExtra("timezone_selection_gmt");
            zoneId = data.getStringExtra("timezone_selection_id");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadTitles(R.array.setting_date_time_array);

        autoTimeZone = mPreferences.getBoolean("date_time_auto_time_zone", true);
        if (autoTimeZone) {
            refreshZoneInfo();
        }

        // In manual mode the values come from the last saved choice, not from the device.
        if (!autoTimeZone) {
            longName = mPreferences.getString("date_time_set_time_zone_name", "");
            shortName = mPreferences.getString("date_time_set_time_zone_gmt", "");
            zoneId = mPreferences.getString("date_time_set_time_zone_id", "");
        }

        // Collect named zones only, skipping plain GMT/UTC offsets
        String[] ids = java.util.TimeZone.getAvailableIDs();
        // indexOf(...) != 0 drops only names that begin with the prefix; a name with GMT later in
        // it is kept.
        for (int i = 0; i < ids.length; i++) {
            java.util.TimeZone tz = java.util.TimeZone.getTimeZone(ids[i]);
            String name = tz.getDisplayName(false, java.util.TimeZone.LONG);
            if ((name.indexOf("GMT") != 0) && (name.indexOf("UTC") != 0)) {
                zones.add(tz);
            }
        }
        Collections.sort(zones, offsetComparator);

        if (autoTimeZone) {
            refreshZoneInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                      Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.findViewById(R.id.setting_description_layout).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the set-zone row does nothing in automatic mode. In manual mode the dialog gets
        // zoneId to preselect, and its answer arrives in onActivityResult with
        // TIMEZONE_SELECTION_REQUEST_CODE.
        if (titles.get(position).equals(getString(R.string.date_time_set_time_zone))) {
            if (!autoTimeZone) {
                TimeZoneDialogFragment dialog =
                            TimeZoneDialogFragment.newInstance(zoneId, zones);
                dialog.setTargetFragment(this, MultiroomDialogFragment.TIMEZONE_SELECTION_REQUEST_CODE);
                dialog.show(getActivity().getSupportFragmentManager(), "timezone_selected_date");
            }
        } else {
            if (titles.get(position).equals(getString(R.string.date_time_automatic_time_zone))) {
                // Turning automatic on replaces the values with the device zone; turning it off
                // keeps the current values as the starting point for manual choice.
                autoTimeZone = !autoTimeZone;
                if (autoTimeZone) {
                    refreshZoneInfo();
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Every route in the map is sent the current zoneId when the screen stops, whether or not
        // anything changed.
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            AsyncSocketManager.getInstance().send(route.getSocketAddress(),
                    new SpeakerTimeZoneRequest(zoneId));
        }

        // apply writes asynchronously; these saved values are what onCreate reads the next time.
        mPreferences
                .edit()
                .putBoolean("date_time_auto_time_zone", autoTimeZone)
                .putString("date_time_set_time_zone_name", longName)
                .putString("date_time_set_time_zone_gmt", shortName)
                .putString("date_time_set_time_zone_id", zoneId)
                .apply();
    }
}
