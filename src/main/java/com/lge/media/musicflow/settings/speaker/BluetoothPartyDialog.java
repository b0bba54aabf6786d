/*
 * Lets the user choose between Bluetooth private mode and party mode, shown as a two-row list with
 * checkboxes. onCreate reads the current mode from the arguments, or from saved state after
 * recreation, and preselects it. Ticking a row's checkbox makes that row selectedMode and redraws
 * the list so that only it stays ticked. OK sends the choice to the target fragment through
 * onActivityResult with result code 133 and a boolean "mode" extra; Cancel only closes the dialog.
 */
package com.lge.media.musicflow.settings.speaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class BluetoothPartyDialog extends MultiroomDialogFragment {
    private ArrayAdapter<Mode> adapter = null;
    private ListView listView = null;
    private ArrayList<Mode> modes = new ArrayList<>();
    /**
     * Set from partyMode in onCreate and changed by taps. onSaveInstanceState stores partyMode,
     * not this field, so after recreation the dialog preselects the mode it was opened with.
     */
    private Mode selectedMode = Mode.BT_PARTY_MODE;
    private InetSocketAddress address = null;
    /**
     * The mode the caller passed in; true means party mode.
     */
    private boolean  partyMode = false;

    /**
     * The order of the constants is the order of the rows: private first, party second. Each
     * constant holds string resource ids for the row's title and subtitle.
     */
    public enum Mode {
        BT_PRIVATE_MODE(R.string.bt_private_mode, R.string.bt_private_mode_description),
        BT_PARTY_MODE(R.string.bt_party_mode, R.string.bt_party_mode_description);

        public int titleRes;
        public int descriptionRes;

        Mode(int titleRes, int descriptionRes) {
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
        }
    }


    /**
     * The "mode" and "address" keys written here are the ones onCreate and onSaveInstanceState
     * use.
     */
    public static BluetoothPartyDialog newInstance(boolean partyMode, InetSocketAddress address){
        BluetoothPartyDialog dialog = new BluetoothPartyDialog();
        Bundle args = new Bundle();
        args.putSerializable("address",address);
        args.putBoolean("mode", partyMode);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * listLayout is never read; the adapter goes into the listView field. createDialog therefore
     * has to find the list before calling this.
     */
    private void setupList(View listLayout) {
        adapter = new ArrayAdapter<Mode>(getActivity(),
                R.layout.item_dialog_setting_list, modes) {
            // Each position is its own view type, so a recycled row is only reused at the same
            // position. getViewTypeCount returns one type per mode to match.
            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return this.getCount();
            }

            @Override
            public int getCount() {
                return modes.size();
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    view = inflater.inflate(R.layout.item_dialog_setting_list, parent, false);
                } else {
                    view = convertView;
                }
                TextView title = (TextView) view.findViewById(R.id.setting_list_item_title);
                title.setText(getItem(position).titleRes);

                TextView text = (TextView) view.findViewById(R.id.setting_list_item_subtitle);
                text.setVisibility(View.VISIBLE);
                text.setText(getItem(position).descriptionRes);

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
                checkBox.setVisibility(View.VISIBLE);
                // The tag is the view type, which equals the position. The change handler uses it
                // to map the checkbox back to its Mode.
                checkBox.setTag(getItemViewType(position));
                // The listener is removed before the checked state is restored, so a rebind does
                // not run the handler and change selectedMode.
                checkBox.setOnCheckedChangeListener(null);
                if (selectedMode == getItem(position)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Runs on uncheck as well, so tapping the row that is already ticked keeps
                        // it selected. The redraw then ticks it again and clears the other row.
                        selectedMode = getItem(Integer.parseInt(compoundButton.getTag().toString()));
                        adapter.notifyDataSetChanged();
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.bt_party)));
        View dialogLayout = inflater.inflate(R.layout.dialog_common_list, null);
        if (dialogLayout != null)
            listView = (ListView) dialogLayout.findViewById(android.R.id.list);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // true for party mode, false for private mode.
                boolean mode = selectedMode == Mode.BT_PARTY_MODE ? true : false;
                intent.putExtra("mode", mode);
                // The caller must have set a target fragment; otherwise getTargetFragment returns
                // null.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 133, intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Must come after listView is assigned above.
        setupList(dialogLayout);

        return dialogLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = null;
        // On a fresh start the arguments are read. After recreation the bundle from
        // onSaveInstanceState is read instead; it uses the same keys.
        if(savedInstanceState  == null){
            partyMode = getArguments().getBoolean("mode");
            args = getArguments();
        }else{
            partyMode = savedInstanceState.getBoolean("mode");
            args =  savedInstanceState;
        }
        address = (InetSocketAddress) args.getSerializable("address");

        // Cleared before refilling so that the list holds each Mode only once.
        modes.clear();
        for (Mode mode : Mode.values()) {
            modes.add(mode);
        }

        selectedMode = partyMode? Mode.BT_PARTY_MODE : Mode.BT_PRIVATE_MODE;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("mode", partyMode);
        bundle.putSerializable("address",address);

    }
}
