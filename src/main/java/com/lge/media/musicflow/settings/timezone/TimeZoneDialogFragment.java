/*
 * Presents a single-choice list of time zones in an alert dialog and returns the chosen zone's
 * long name, short name and ID to the fragment that opened it. newInstance packs the preselected
 * ID and the zone list into arguments, and onCreate unpacks them and finds the preselected index.
 * createDialog builds the title, buttons and list. Taps update selectedIndex and selectedId so the
 * radio buttons redraw. The OK button calls the target fragment's onActivityResult directly with
 * the target request code.
 */
package com.lge.media.musicflow.settings.timezone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;
import java.util.TimeZone;

public class TimeZoneDialogFragment extends MultiroomDialogFragment
            implements AdapterView.OnItemClickListener {
    /**
     * selectedId decides which radio is checked and selectedIndex decides which zone OK returns;
     * onCreate and onItemClick keep both pointing at the same zone.
     */
    private String selectedId;
    private int selectedIndex;
    private ArrayList<TimeZone> zones = new ArrayList<TimeZone>();
    private ArrayAdapter<TimeZone> adapter = null;
    private ListView listView = null;

    public static TimeZoneDialogFragment newInstance(String selectedId,
                ArrayList<TimeZone> zonesList) {
        TimeZoneDialogFragment fragment = new TimeZoneDialogFragment();
        Bundle args = new Bundle();
        args.putString("selected", selectedId);
        // The list travels as a Serializable in the arguments, and onCreate copies its entries
        // into zones.
        args.putSerializable("timezone_list", zonesList);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupList(View view) {
        adapter = new ArrayAdapter<TimeZone>(getActivity(), R.layout.item_timezone,
                    zones) {
                @Override
                public int getCount() {
                    return zones.size();
                }

                // Every position is its own view type, and getViewTypeCount returns the count, so
                // a recycled row view only comes back to the position it was built for.
                // getItemViewType(position) therefore equals position below.
                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public int getViewTypeCount() {
                    return getCount();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view == null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        view = inflater.inflate(R.layout.item_timezone, parent, false);
                    }
                    RadioButton radio =
                                (RadioButton) view.findViewById(R.id.delete_checkbox);
                    radio.setVisibility(View.VISIBLE);
                    // The row whose ID equals selectedId is checked; the else branch clears a
                    // checked state left on a reused view.
                    if (selectedId.equals(zones.get(getItemViewType(position)).getID())) {
                        radio.setChecked(true);
                    } else {
                        radio.setChecked(false);
                    }

                    TextView text = (TextView) view.findViewById(R.id.setting_list_item_title);
                    text.setText(zones.get(position).getDisplayName(false, TimeZone.LONG));
                    TextView info = (TextView) view.findViewById(R.id.setting_list_item_subtitle);
                    info.setVisibility(View.VISIBLE);
                    info.setText(zones.get(position).getDisplayName(false,
                                TimeZone.SHORT) + ", " + zones.get(position).getID());
                    return view;
                }
            };
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils
                    .createTitleView(getActivity(), getString(R.string.date_time_set_time_zone)));
        View view = inflater.inflate(R.layout.dialog_common_list, null);
        // listView is assigned only when inflation returns a view, and setupList below relies on
        // it.
        if (view != null) {
            listView = (ListView) view.findViewById(android.R.id.list);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // These keys match the ones RoomSettingsFragment reads: name is the long
                        // display name, gmt the short one and id the zone ID, all in standard
                        // time.
                        intent.putExtra("timezone_selection_name",
                                                zones.get(selectedIndex)
                                                    .getDisplayName(false, TimeZone.LONG));
                        intent.putExtra("timezone_selection_gmt",
                                                zones.get(selectedIndex)
                                                    .getDisplayName(false, TimeZone.SHORT));
                        intent.putExtra("timezone_selection_id",
                                                zones.get(selectedIndex).getID());
                        // Delivered by calling the target directly, with result code 122 and the
                        // request code the caller set; the dialog is dismissed afterwards.
                        getTargetFragment().onActivityResult(
                                getTargetRequestCode(), 122, intent);
                        dialog.dismiss();
                    }
            });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel returns nothing, so the target keeps its previous values.
                        dialog.dismiss();
                    }
            });
        setupList(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedId = getArguments().getString("selected");
        if (getArguments().getSerializable("timezone_list") != null) {
            zones.addAll((ArrayList<TimeZone>) getArguments()
                            .getSerializable("timezone_list"));
        }
        // start with the index of the zone that is shown as selected
        for (int i = 0; i < zones.size(); i++) {
            // If no zone's ID matches, selectedIndex stays at its default 0, so pressing OK
            // without a tap returns the first zone in the list.
            if (zones.get(i).getID().equals(selectedId)) {
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Updates both fields from the tapped position and redraws the list so only the tapped
        // row's radio shows as checked.
        selectedIndex = position;
        selectedId = zones.get(position).getID();
        adapter.notifyDataSetChanged();
    }
}
