/*
 * Builds a developer-only settings list whose rows read and toggle preference flags for update
 * popups, Auto Music Play and EzSetup Bluetooth discovery, and open three diagnostic screens.
 * onCreate fills the items list with headers and numbered rows, adding the Bluetooth LE groups
 * only when the device reports LE support. The ArrayAdapter made in createAdapter draws each row
 * by its numeric id and reads current values from the inherited mPreferences on every bind.
 * onItemClick switches on the same ids, writes the new value and calls notifyDataSetChanged so the
 * row redraws from the stored value, so the ids in both switches must stay in step.
 */
package com.lge.media.musicflow.settings.developer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;

public class DeveloperSettingsFragment extends BaseSettingsFragment {

    /**
     * These values serve as the SettingItem view type, as the adapter's item view type and as the
     * tag on inflated rows that decides whether a recycled row can be reused.
     */
    private static final int HEADER = 0, LIST_ITEM = 1;

    /**
     * One row of the list: headers carry only a title, while list items also carry the id that
     * getView and onItemClick switch on.
     */
    private class SettingItem {

        private String title;
        private int id;
        private int viewType;

        /**
         * Header constructor: id -1 matches no case in onItemClick's switch, so clicking a header
         * does nothing.
         */
        public SettingItem(String title) {
            id = -1;
            viewType = -1;
            this.title = title;
            viewType = HEADER;
        }

        /**
         * viewType should be HEADER or LIST_ITEM, the only two values getView inflates a layout
         * for.
         */
        public SettingItem(String title, int id, int viewType) {
            this.title = title;
            this.id = id;
            this.viewType = viewType;
        }

        public String getTitle() {
            return title;
        }

        public int getId() {
            return id;
        }

        public int getViewType() {
            return viewType;
        }
    }

    /**
     * Backing list for the adapter, filled in onCreate; list order is display order and is
     * independent of the ids, for example the EzSetup rows run 7, 11, 8, 10, 9, 12.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static DeveloperSettingsFragment newInstance() {
        return new DeveloperSettingsFragment();
    }

    /**
     * Used by the Disable Developer mode row: it clears the developer flag and sets packet
     * protocol back to true, the default that getView and onItemClick also use. Other developer
     * preferences keep their stored values.
     */
    private void resetDefaults() {
        mPreferences.edit().putBoolean(".developer.enabled", false).apply();
        mPreferences.edit().putBoolean(".ezsetup.apply.packet_protocol", true).apply();
    }

    @Override
    protected String getTitle() {
        return "Developer";
    }

    @Override
    public void createAdapter(View v) {
        // The adapter shares the items list, so whatever onCreate adds to items is what the list
        // shows.
        adapter = new ArrayAdapter<SettingItem>(getActivity(), R.layout.item_setting_list, items) {

            @Override
            public int getViewTypeCount() {
                // Must cover every value getItemViewType returns; rows here use 0 and 1.
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                // Returns the item's own viewType, so the ListView recycles headers (0) and list
                // rows (1) separately.
                return getItem(position).getViewType();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int viewType = getItemViewType(position);
                // A recycled view is reused only when its Integer tag equals the boxed view type;
                // otherwise a fresh layout is inflated, so a header layout is never bound as a
                // list row or the reverse.
                if (convertView == null || !convertView.getTag().equals(viewType)) {
                    LayoutInflater vi = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    switch (viewType) {
                        case HEADER:
                            convertView = vi.inflate(R.layout.item_setting_header, null);
                            break;
                        case LIST_ITEM:
                            convertView = vi.inflate(R.layout.item_setting_list, null);
                            break;
                    }
                    // The equality check above relies on this tag when the view is recycled later.
                    convertView.setTag(viewType);
                }

                // Headers only show their title; list rows go through the per-id switch below.
                if (viewType == HEADER) {
                    TextView headerView = (TextView) convertView.findViewById(R.id.header_title);
                    headerView.setText(getItem(position).getTitle());
                } else {
                    TextView mainView = (TextView) convertView.findViewById(R.id.setting_list_item_title);
                    TextView subView = (TextView) convertView.findViewById(R.id.setting_list_item_subtitle);
                    TextView optionView = (TextView) convertView.findViewById(R.id.setting_list_option_text_first);

                    // The shared widgets are reset on every bind because a recycled row keeps the
                    // visibility and text of the row that used it before; each case below turns on
                    // only what it needs.
                    optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    optionView.setVisibility(View.GONE);
                    subView.setVisibility(View.GONE);

                    mainView.setText(getItem(position).getTitle());
                    // Black is the default here; cases 5, 6 and 8 to 12 switch to light gray when
                    // their feature is off.
                    mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    // Each case reads the same preference key and default as the onItemClick case
                    // with the same id, so the value shown matches what a click will toggle.
                    switch (getItem(position).getId()) {
                        case 1:
                            // Defaults to false: with no stored value, popups are not blocked and
                            // the option text is empty.
                            boolean blocked = mPreferences.getBoolean(".developer.block.update_popup", false);

                            subView.setVisibility(View.VISIBLE);
                            subView.setSelected(true);
                            subView.setText("Stop bothering me!");

                            optionView.setVisibility(View.VISIBLE);
                            optionView.setText(blocked ? "blocked" : "");
                            optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                            break;
                        case 2:
                            subView.setVisibility(View.VISIBLE);
                            subView.setSelected(true);
                            subView.setText("View information of media routes.");
                            break;
                        case 3:
                            subView.setVisibility(View.VISIBLE);
                            subView.setSelected(true);
                            subView.setText("Show all speakers on network");
                            break;
                        case 4:
                            subView.setVisibility(View.VISIBLE);
                            subView.setSelected(true);
                            subView.setText("Edit information of Music Flow models.");
                            break;
                        case 5:
                            // Defaults to true, the same default onItemClick negates when
                            // toggling.
                            boolean supported = mPreferences.getBoolean("seamless_play.bt_speaker.support", true);

                            // Below Android M the row shows its On/Off value and is enabled only
                            // when Auto Music Play is on. From M upward it is greyed with no
                            // subtitle or value, matching onCreate, which adds this row only below
                            // M.
                            if (DeviceUtils.isSdkBelow(Build.VERSION_CODES.M)) {
                                subView.setVisibility(View.VISIBLE);
                                subView.setSelected(true);
                                subView.setText("Enable Auto Music play for bluetooth-only speakers.");

                                optionView.setVisibility(View.VISIBLE);
                                optionView.setText(supported ? "On" : "Off");

                                boolean autoPlay = mPreferences.getBoolean("seamless_play.enabled", false);
                                if (autoPlay) {
                                    mainView.setEnabled(true);
                                    mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                    optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                } else {
                                    mainView.setEnabled(false);
                                    mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                                    optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                                }
                            } else {
                                mainView.setEnabled(false);
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                                subView.setVisibility(View.GONE);
                                optionView.setVisibility(View.GONE);
                            }
                            break;
                        case 6:
                            // Same pattern as case 5 without the SDK check: the value is always
                            // shown and greyed when seamless_play.enabled is false.
                            boolean vibration = mPreferences.getBoolean("seamless_play.vibration", true);

                            subView.setVisibility(View.VISIBLE);
                            subView.setSelected(true);
                            subView.setText("Enable vibration when speaker switched over.");

                            optionView.setVisibility(View.VISIBLE);
                            optionView.setText(vibration ? "On" : "Off");

                            boolean autoPlay = mPreferences.getBoolean("seamless_play.enabled", false);
                            if (autoPlay) {
                                mainView.setEnabled(true);
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                            } else {
                                mainView.setEnabled(false);
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                            }

                            break;
                        case 7:
                            // The title names the action a click performs: when activated, the
                            // default, it reads De-activate EzSetup with a red activated label.
                            boolean activated = mPreferences.getBoolean(".ezsetup.activated", true);

                            // Colors are set here as well because a recycled row may have been
                            // greyed by another case.
                            mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                            optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

                            optionView.setVisibility(View.VISIBLE);

                            if (activated) {
                                mainView.setText("De-activate EzSetup");
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                                optionView.setText("activated");
                            } else {
                                mainView.setText("Activate EzSetup");
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                optionView.setText("deactivated");
                            }
                            break;
                        case 8:
                            // The duration is stored in milliseconds and shown in whole seconds.
                            // The default 10000 gives 10 sec, and the int cast drops any fraction,
                            // so 7500 would show 7 sec.
                            int duration = (int) (mPreferences.getLong(".ezsetup.search_duration", 10000) * 0.001);

                            subView.setVisibility(View.VISIBLE);
                            subView.setSelected(true);
                            subView.setText("Time duration for detecting EzSetup-supporting products.");

                            optionView.setVisibility(View.VISIBLE);
                            // Cases 8 to 12 grey their row when EzSetup is deactivated, and
                            // onItemClick ignores clicks on them in that state.
                            if (mPreferences.getBoolean(".ezsetup.activated", true)) {
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                            } else {
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                            }
                            optionView.setText(String.format("%d sec", duration));
                            break;
                        case 9:
                            boolean connectableOnly = mPreferences.getBoolean(".ezsetup.show.candidate_only", false);

                            subView.setVisibility(View.VISIBLE);
                            subView.setSelected(true);
                            subView.setText("Show speakers only whose bluetooth gatt server is ready.");

                            if (mPreferences.getBoolean(".ezsetup.activated", true)) {
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                            } else {
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                            }

                            optionView.setVisibility(View.VISIBLE);
                            optionView.setText(connectableOnly ? "On" : "Off");
                            break;
                        case 10:
                            // Stored as a negative dBm value with a default of -100, shown for
                            // example as -100 dBm.
                            int rssiLimit = mPreferences.getInt(".ezsetup.rssi_lower_limit", -100);

                            subView.setVisibility(View.VISIBLE);
                            subView.setSelected(true);
                            subView.setText("Show speakers whose RSSI is greater than this.");

                            optionView.setVisibility(View.VISIBLE);
                            if (mPreferences.getBoolean(".ezsetup.activated", true)) {
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                            } else {
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                            }
                            optionView.setText(String.format("%d dBm", rssiLimit));
                            break;
                        case 11:
                            boolean restart = mPreferences.getBoolean(".ezsetup.restart.bt_adapter", false);

                            subView.setVisibility(View.VISIBLE);
                            subView.setSelected(true);
                            subView.setText("Restart Bluetooth adapter before search");

                            if (mPreferences.getBoolean(".ezsetup.activated", true)) {
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                            } else {
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                            }

                            optionView.setVisibility(View.VISIBLE);
                            optionView.setText(restart ? "On" : "Off");
                            break;
                        case 12:
                            // Defaults to true, the same value resetDefaults writes back.
                            boolean applyPacketProtocol = mPreferences.getBoolean(".ezsetup.apply.packet_protocol", true);

                            subView.setVisibility(View.VISIBLE);
                            subView.setSelected(true);
                            subView.setText("Support over 20-byte length data on Bluetooth LE");

                            if (mPreferences.getBoolean(".ezsetup.activated", true)) {
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                            } else {
                                mainView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                                optionView.setTextColor(ContextCompat.getColor(getContext(), R.color.lightgray));
                            }

                            optionView.setVisibility(View.VISIBLE);
                            optionView.setText(applyPacketProtocol ? "On" : "Off");
                            break;
                    }
                    // Marks the subtitle selected for every list row, including cases that did not
                    // set it; a TextView runs a marquee only while selected.
                    subView.setSelected(true);
                }
                return convertView;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate adds rows without clearing items, so the list is built once per fragment
        // instance, after the inherited refresh call.
        broadcastRefresh();

        items.add(new SettingItem("General"));
        items.add(new SettingItem("Disable Developer mode", 0, LIST_ITEM));
        items.add(new SettingItem("Block update popups", 1, LIST_ITEM));
        items.add(new SettingItem("Media route information", 2, LIST_ITEM));
        items.add(new SettingItem("Speakers on network", 3, LIST_ITEM));
        // The Auto Music Play and EzSetup groups exist only on devices with Bluetooth LE, so
        // without LE, ids 4 to 12 never appear.
        if (DeviceUtils.hasBluetoothLe(getActivity())) {
            items.add(new SettingItem("Auto Music Play"));
            items.add(new SettingItem("Music Flow model list", 4, LIST_ITEM));
            // Row 5 appears only below Android M; getView and onItemClick recheck the same SDK
            // condition.
            if (DeviceUtils.isSdkBelow(Build.VERSION_CODES.M)) {
                items.add(new SettingItem("Enable BT-only speakers", 5, LIST_ITEM));
            }
            items.add(new SettingItem("Enable vibration", 6, LIST_ITEM));
            items.add(new SettingItem("EzSetup"));
            items.add(new SettingItem("Activate EzSetup", 7, LIST_ITEM));
            items.add(new SettingItem("Restart Bluetooth adapter", 11, LIST_ITEM));
            items.add(new SettingItem("Set scan duration", 8, LIST_ITEM));
            items.add(new SettingItem("Set RSSI lower limit", 10, LIST_ITEM));
            items.add(new SettingItem("Show setup-ready device only", 9, LIST_ITEM));
            items.add(new SettingItem("Apply packet protocol", 12, LIST_ITEM));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Hides the description area of the base fragment's layout, which this screen doesn't use.
        view.findViewById(R.id.setting_description_layout).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Header rows have id -1, which matches no case below.
        SettingItem item = (SettingItem) adapterView.getItemAtPosition(position);
        int menuId = item.getId();
        switch (menuId) {
            case 0:
                resetDefaults();
                break;
            case 1:
                // Negates the stored value (default false), so the first click blocks popups; a
                // toast is shown only when blocking.
                boolean blocked = !mPreferences.getBoolean(".developer.block.update_popup", false);
                mPreferences.edit().putBoolean(".developer.block.update_popup", blocked).apply();
                adapter.notifyDataSetChanged();
                if (blocked) {
                    toastMessage("Update popups blocked");
                }
                break;
            case 2:
                // Cases 2 to 4 swap a diagnostic fragment into R.id.container and add the
                // transaction to the back stack so Back returns here; commitAllowingStateLoss lets
                // the commit go ahead even after the activity has saved its state.
                FragmentTransaction mediaRouteTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                MediaRouteListFragment mediaRouteListFragment = MediaRouteListFragment.newInstance();
                mediaRouteTransaction.replace(R.id.container, mediaRouteListFragment).addToBackStack(null).commitAllowingStateLoss();
                break;
            case 3:
                FragmentTransaction speakerListTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                SpeakerListFragment speakerListFragment = SpeakerListFragment.newInstance();
                speakerListTransaction.replace(R.id.container, speakerListFragment).addToBackStack(null).commitAllowingStateLoss();
                break;
            case 4:
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                WhiteListFragment whiteListFragment = WhiteListFragment.newInstance();
                transaction.replace(R.id.container, whiteListFragment).addToBackStack(null).commitAllowingStateLoss();
                break;
            case 5:
                // Guarded by the same SDK check as onCreate, so from M upward the click does
                // nothing.
                if (DeviceUtils.isSdkBelow(Build.VERSION_CODES.M)) {
                    boolean autoPlay = mPreferences.getBoolean("seamless_play.enabled", false);
                    // Toggling requires Auto Music Play; otherwise a dialog points to where it is
                    // turned on and nothing is written.
                    if (autoPlay) {
                        boolean supported = !mPreferences.getBoolean("seamless_play.bt_speaker.support", true);
                        // The new value goes to MediaRouteService as well as to preferences, and
                        // the toast reports the resulting state.
                        MediaRouteService.setBtSpeakerSupport(supported);
                        mPreferences.edit().putBoolean("seamless_play.bt_speaker.support", supported).apply();
                        adapter.notifyDataSetChanged();
                        toastMessage(supported ? "BT-only speaker supported" : "BT-only speaker not supported");
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Auto Music Play Disabled.")
                                .setMessage("Enable Auto Music Play first.\nSettings > Advanced > Auto Music Play")
                                .setNeutralButton(android.R.string.ok, null)
                                .show();
                    }
                }
                break;
            case 6:
                boolean vibration = !mPreferences.getBoolean("seamless_play.vibration", true);
                // Unlike case 5, vibration toggles whether or not Auto Music Play is on, although
                // getView greys the row when it is off.
                MediaRouteService.setVibrationEnabled(vibration);
                mPreferences.edit().putBoolean("seamless_play.vibration", vibration).apply();
                adapter.notifyDataSetChanged();
                toastMessage(vibration ? "Vibration on" : "Vibration off");
                break;
            case 7:
                // Toggles EzSetup; the redraw also swaps this row's label and changes the grey
                // state of rows 8 to 12.
                boolean activated = !mPreferences.getBoolean(".ezsetup.activated", true);
                mPreferences.edit().putBoolean(".ezsetup.activated", activated).apply();
                adapter.notifyDataSetChanged();
                break;
            case 8:

                // Same guard as cases 9 to 12: with EzSetup deactivated, the click does nothing.
                if (mPreferences.getBoolean(".ezsetup.activated", true)) {
                    int seconds = (int) (mPreferences.getLong(".ezsetup.search_duration", 10000) * 0.001);
                    // Preselects a choice by bucketing the stored seconds: under 5 gives 3 sec,
                    // under 7 gives 5 sec, under 10 gives 7 sec, under 15 gives 10 sec, else 15
                    // sec. The default 10000 ms gives 10 seconds and index 3; an off-list 8000 ms
                    // selects 7 sec.
                    int select = 4;

                    if (seconds < 5) {
                        select = 0;
                    } else if (seconds < 7) {
                        select = 1;
                    } else if (seconds < 10) {
                        select = 2;
                    } else if (seconds < 15) {
                        select = 3;
                    }

                    // The index order here must match the which-to-milliseconds switch in onClick.
                    final String[] durations = new String[]{"3 sec", "5 sec", "7 sec", "10 sec", "15 sec"};
                    AlertDialog.Builder durationDialog = new AlertDialog.Builder(getActivity());
                    durationDialog.setTitle("Select search duration")
                            .setSingleChoiceItems(durations, select,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 10000 is the fallback for any index outside 0 to 4;
                                            // for example, which 2 stores 7000 ms.
                                            long selectedDuration = 10000;
                                            switch (which) {
                                                case 0:
                                                    selectedDuration = 3000;
                                                    break;
                                                case 1:
                                                    selectedDuration = 5000;
                                                    break;
                                                case 2:
                                                    selectedDuration = 7000;
                                                    break;
                                                case 3:
                                                    selectedDuration = 10000;
                                                    break;
                                                case 4:
                                                    selectedDuration = 15000;
                                                    break;
                                            }

                                            // The choice is saved as soon as it is tapped, then
                                            // the dialog closes and the list redraws, so there is
                                            // no separate confirm step.
                                            mPreferences.edit()
                                                    .putLong(".ezsetup.search_duration", selectedDuration)
                                                    .apply();

                                            dialog.dismiss();
                                            adapter.notifyDataSetChanged();
                                        }
                                    });

                    durationDialog.show();
                }
                break;
            case 9:
                if (mPreferences.getBoolean(".ezsetup.activated", true)) {
                    boolean connectableOnly = !mPreferences.getBoolean(".ezsetup.show.candidate_only", false);
                    mPreferences.edit().putBoolean(".ezsetup.show.candidate_only", connectableOnly).apply();
                    adapter.notifyDataSetChanged();
                }
                break;
            case 10:
                if (mPreferences.getBoolean(".ezsetup.activated", true)) {
                    // The seekbar dialog writes the RSSI limit live as the thumb moves.
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View dialogView = inflater.inflate(R.layout.dialog_common_seekbar, null);

                    final TextView valueView = (TextView) dialogView.findViewById(R.id.current_value);

                    // Initial progress is the negated limit minus 60: the default -100 gives 40,
                    // and -60 gives 0.
                    int rssiLimit = mPreferences.getInt(".ezsetup.rssi_lower_limit", -100);
                    valueView.setText(String.format("%d dBm", rssiLimit));

                    ((TextView) dialogView.findViewById(R.id.left_limit))
                            .setText(String.format("%d dBm", -60));
                    ((TextView) dialogView.findViewById(R.id.right_limit))
                            .setText(String.format("%d dBm", -120));

                    // Progress 0..60 maps to -60..-120 dBm
                    ((SeekBar) dialogView.findViewById(R.id.seekbar)).setMax(60);
                    ((SeekBar) dialogView.findViewById(R.id.seekbar)).setProgress(rssiLimit * -1 - 60);
                    ((SeekBar) dialogView.findViewById(R.id.seekbar)).setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Inverse of the initial mapping: progress 40 gives -100 dBm,
                                    // 0 gives -60 and 60 gives -120.
                                    progress = progress * -1 - 60;
                                    valueView.setText(String.format("%d dBm", progress));
                                    // The limit is saved on every change; setProgress above ran
                                    // before this listener was attached, so opening the dialog
                                    // alone stores nothing.
                                    mPreferences.edit().putInt(".ezsetup.rssi_lower_limit", progress).apply();
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });

                    AlertDialog.Builder rssiDialog = new AlertDialog.Builder(getActivity());
                    rssiDialog.setTitle("Set the lower limit of RSSI")
                            .setView(dialogView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK only dismisses and redraws, since the value is already
                                    // saved; the list row shows the new limit only through this
                                    // redraw.
                                    dialog.dismiss();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                    rssiDialog.show();
                }
                break;
            case 11:
                if (mPreferences.getBoolean(".ezsetup.activated", true)) {
                    // Cases 11 and 12 negate their stored flag, whose defaults are false and true,
                    // then redraw.
                    boolean restart = !mPreferences.getBoolean(".ezsetup.restart.bt_adapter", false);
                    mPreferences.edit().putBoolean(".ezsetup.restart.bt_adapter", restart).apply();

                    adapter.notifyDataSetChanged();
                }
                break;
            case 12:
                if (mPreferences.getBoolean(".ezsetup.activated", true)) {
                    // With the default true, the first click turns packet protocol off;
                    // resetDefaults turns it back on.
                    boolean applyPacketProtocol = !mPreferences.getBoolean(".ezsetup.apply.packet_protocol", true);
                    mPreferences.edit().putBoolean(".ezsetup.apply.packet_protocol", applyPacketProtocol).apply();

                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
