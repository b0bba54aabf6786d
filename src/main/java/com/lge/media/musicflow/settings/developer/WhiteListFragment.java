/*
 * Shows the models from SpeakerModel.values() in a developer list. Tapping a model opens a dialog
 * to edit its RSSI compensation and default volume, and the header toggles whitelist-only mode.
 * Edits change the SpeakerModel objects and the static whitelist flag directly and set the changed
 * flag. onStop then saves everything through SpeakerModel.saveSettings, but only if something was
 * changed. The list is loaded once in onCreate, in the order that values() returns.
 */
package com.lge.media.musicflow.settings.developer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.route.bleseamless.SpeakerModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhiteListFragment extends SpeakerRouteFragment implements AdapterView.OnItemClickListener {

    private List<SpeakerModel> models;
    private ModelAdapter adapter;

    private ListView listView;

    /**
     * Set by the whitelist toggle and by OK in the edit dialog, and read in onStop to decide
     * whether to save. It is never reset, so once set, every later stop saves again.
     */
    private boolean changed = false;

    public static WhiteListFragment newInstance() {
        return new WhiteListFragment();
    }

    /**
     * Finds the first EditText child of the picker, sets its focusability and stops there; a
     * picker with no EditText child is left unchanged. Only the RSSI picker is passed here, with
     * false, so its value cannot be focused for typing.
     */
    private static void setPickerFocusable(NumberPicker picker, boolean focusable) {
        int count = picker.getChildCount();
        for (int index = 0; index < count; index++) {
            View view = picker.getChildAt(index);
            if (view instanceof EditText) {
                ((EditText) view).setFocusable(focusable);
                break;
            }
        }
    }

    private void loadModels() {
        // Copies into an ArrayList so the adapter works on a list owned by this fragment.
        models = new ArrayList<>(Arrays.asList(SpeakerModel.values()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadModels();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setting_list, container, false);

        listView = (ListView) view.findViewById(android.R.id.list);
        adapter = new ModelAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        TextView title = (TextView) view.findViewById(R.id.setting_description_text);
        TextView option = (TextView) view.findViewById(R.id.setting_description_option);
        title.setText("Enable white list");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        option.setVisibility(View.VISIBLE);
        option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        option.setText(SpeakerModel.isWhitelistOnly() ? "On" : "Off");

        view.findViewById(R.id.setting_description_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks changed before flipping, so the new whitelist state is saved in onStop.
                changed = true;
                if (SpeakerModel.isWhitelistOnly()) {
                    SpeakerModel.setWhitelistOnly(false);
                } else {
                    SpeakerModel.setWhitelistOnly(true);
                }
                ((TextView) v.findViewById(R.id.setting_description_option))
                        .setText(SpeakerModel.isWhitelistOnly() ? "On" : "Off");
                Toast.makeText(getActivity().getApplicationContext(), SpeakerModel.isWhitelistOnly() ? "White list on" : "White list off", Toast.LENGTH_SHORT).show();
            }
        });

        setActionBarTitle("Music Flow Models");

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final SpeakerModel model = (SpeakerModel) parent.getItemAtPosition(position);

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_developer_model, null);

        // Picker values 0..100 stand for -50..+50 dBm
        final NumberPicker rssiPicker = (NumberPicker) dialogView.findViewById(R.id.rssi_compensation_picker);
        rssiPicker.setMinValue(0);
        rssiPicker.setMaxValue(100);
        // The stored compensation is shifted by 50 into the picker range, so -10 becomes value 40.
        rssiPicker.setValue(model.getRssiCompensation() + 50);
        String[] rssiLabels = new String[101];
        int index = 0;
        while (index <= 100) {
            // Builds 101 labels; values above 50 get a plus sign, so value 40 reads -10 dBm, 50
            // reads 0 dBm and 60 reads +10 dBm.
            rssiLabels[index] = (index - 50) + " dBm";
            if (index - 50 > 0) {
                rssiLabels[index] = "+" + rssiLabels[index];
            }
            index++;
        }
        rssiPicker.setDisplayedValues(rssiLabels);
        setPickerFocusable(rssiPicker, false);

        // Picker value 0 means no default volume, otherwise value - 1
        final NumberPicker volumePicker = (NumberPicker) dialogView.findViewById(R.id.default_volume_picker);
        volumePicker.setMinValue(0);
        volumePicker.setMaxValue(101);

        // A stored volume of 30 becomes picker value 31, while any negative volume selects value
        // 0.
        if (model.getDefaultVolume() >= 0) volumePicker.setValue((model.getDefaultVolume() + 1));
        else volumePicker.setValue(0);

        String[] volumeLabels = new String[102];
        index = 0;
        while (index <= 101) {
            // Label 0 is a dash and label n is n - 1, which gives a range of 0 to 100 for set
            // volumes.
            volumeLabels[index] = (index == 0) ? "-" : Integer.toString(index - 1);
            index++;
        }
        volumePicker.setDisplayedValues(volumeLabels);

        String message = "";
        for (String alias : model.getAliases()) {
            // Joins the aliases with a trailing slash that the substring call below removes, so
            // aliases A and B give the message A/B.
            message += alias + "/";
        }

        String title = model.getModelName();
        // Groups 1 and 2 get their own names; every other group value is labelled non-registered,
        // matching the row subtitle in the adapter.
        switch (model.getGroup()) {
            case 1:
                title += " (multi-room)";
                break;
            case 2:
                title += " (bluetooth)";
                break;
            default:
                title += " (non-registered)";
                break;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message.substring(0, message.length() - 1))
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reverses the picker offsets: RSSI value 40 stores -10 dBm, and volume
                        // value 0 stores -1, the no-default value.
                        model.setRssiCompensation(rssiPicker.getValue() - 50);
                        model.setDefaultVolume(volumePicker.getValue() - 1);
                        adapter.notifyDataSetChanged();
                        changed = true;
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when something was changed during this fragment's life; with no edits, the
        // settings are left as they are.
        if (changed) {
            SpeakerModel.saveSettings(getActivity());
        }
    }

    /**
     * Draws each model with its name, its group name, and a two-line option text of default volume
     * over RSSI compensation.
     */
    class ModelAdapter extends BaseAdapter {

        public SpeakerModel getModelAt(int position) {
            return models.get(position);
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int position) {
            return getModelAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler reads the model by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_setting_list, parent, false);
            }
            SpeakerModel item = getModelAt(position);

            TextView title = (TextView) convertView.findViewById(R.id.setting_list_item_title);
            TextView desc = (TextView) convertView.findViewById(R.id.setting_list_item_subtitle);
            TextView option = (TextView) convertView.findViewById(R.id.setting_list_option_text_first);

            title.setText(item.getModelName());

            desc.setVisibility(View.VISIBLE);
            switch (item.getGroup()) {
                case 1:
                    desc.setText("Multi-room");
                    break;
                case 2:
                    desc.setText("Bluetooth");
                    break;
                default:
                    desc.setText("Non-registered");
                    break;
            }

            option.setVisibility(View.VISIBLE);
            // A negative default volume shows as a dash, and a positive compensation gets a plus
            // sign, so 30 and 5 read 30 over +5 dBm.
            option.setText((item.getDefaultVolume() >= 0 ? item.getDefaultVolume() : "-") +
                    "\n" + (item.getRssiCompensation() > 0 ? "+" : "") + item.getRssiCompensation() + " dBm");
            option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Multi-line mode is needed so the volume and RSSI values show on two lines.
            option.setSingleLine(false);

            return convertView;
        }

    }
}
