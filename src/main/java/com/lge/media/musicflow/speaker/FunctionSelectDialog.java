/*
 * Shows the speaker's input functions as a list inside an alert dialog and reports the tapped one
 * back to the target fragment. newInstance packs the offered ids, the current id and a model
 * number into the arguments. onCreate filters the ids into functionIds and builds FunctionAdapter
 * over that same list, and createDialog then attaches the adapter to the inflated list view. Both
 * the adapter rows and onItemClick index functionIds by list position, so the list must not change
 * once the adapter exists.
 */
package com.lge.media.musicflow.speaker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;

/**
 * FunctionSelectDialog;
 *
 * Dialog to select function
 */
public class FunctionSelectDialog extends MultiroomDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Holds every InputSource2 constant. Rows index it directly by function id, so each kept id
     * must be a valid index into this array.
     */
    private InputSource2[] functions = null;
    private int modelNumber;
    /**
     * Holds the ids kept by onCreate, in the order given. The adapter wraps this same list object,
     * so the rows and the positions used in onItemClick both come from here.
     */
    private ArrayList<Integer> functionIds = new ArrayList<Integer>();
    /**
     * Stays null when no function list was passed. createDialog then gives the list view a null
     * adapter and no rows appear.
     */
    private FunctionAdapter adapter = null;

    /**
     * No target fragment or request code is set here. Callers must set them before showing the
     * dialog, because onItemClick delivers its result through getTargetFragment().
     */
    public static FunctionSelectDialog newInstance(int[] functionList, int currentFunction, int modelNumber) {
        FunctionSelectDialog dialog = new FunctionSelectDialog();
        Bundle args = new Bundle();
        args.putIntArray("function_list", functionList);
        args.putInt("function_current", currentFunction);
        args.putInt("model_number", modelNumber);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = null;

        builder.setCustomTitle(
                DeviceUtils.createTitleView(getActivity(), getString(R.string.function)));

        view = inflater.inflate(R.layout.dialog_common_list, null);

        if (view != null) {
            ListView list = (ListView) view.findViewById(android.R.id.list);

            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
        }
        // Cancel only dismisses. The target fragment receives a result only through onItemClick.
        builder.setNegativeButton(android.R.string.cancel,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          dialog.dismiss();
                                      }
                                  });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps functionIds and the adapter across configuration changes.
        // onCreate runs only once, so the ids are not appended a second time.
        setRetainInstance(true);
        functions = InputSource2.values();
        modelNumber = getArguments().getInt("model_number");
        int[] functionList = getArguments().getIntArray("function_list");
        int functionCurrent = getArguments().getInt("function_current");

        if (functionList != null) {
            for (int function : functionList) {
                // Only these source ids are offered; others, such as ARC, CP or SPOTIFY, are
                // dropped. USB is kept only while it is already the current function. For example,
                // list {1, 17} with current 1 yields just {1}.
                if (function == SourceType.DLNA.id
                    || function == SourceType.BLUETOOTH.id
                    || function == SourceType.PORTABLE.id
                    || function == SourceType.AUX.id
                    || function == SourceType.OPTICAL1.id
                    || function == SourceType.HDMI1.id
                    || function == SourceType.OPTICAL2.id
                    || function == SourceType.HDMI2.id
                    || function == SourceType.HDMI3.id
                    || function == SourceType.LGTV.id
                    || function == SourceType.MIC.id
                    || function == SourceType.OPTICAL_HDMIARC.id
                    || function == SourceType.LG_OPTICAL.id
                    || (function == SourceType.USB.id &&
                        functionCurrent == SourceType.USB.id)) {

                    functionIds.add(function);
                }
            }
            // The current id lets the adapter highlight its row. A filtered-out current id matches
            // no row, except that a current OPTICAL1, OPTICAL2 or ARC still highlights an
            // OPTICAL_HDMIARC row.
            adapter = new FunctionAdapter(getActivity(), functionCurrent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click is acted on only while a fragment tagged function_selection_dialog exists in
        // the support fragment manager, so the dialog must be shown under that tag. That found
        // fragment is the one dismissed.
        android.support.v4.app.Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag(
                "function_selection_dialog");

        if (frag != null) {
            FunctionSelectDialog dialog = (FunctionSelectDialog) frag;
            Intent intent = new Intent();
            // The chosen id travels as the selected_function extra, and 102 is passed to the
            // target as the result code.
            intent.putExtra("selected_function", functionIds.get(position));
            getTargetFragment().onActivityResult(getTargetRequestCode(), 102, intent);
            dialog.dismiss();
        }
    }

    private class FunctionAdapter extends ArrayAdapter<Integer> {
        /**
         * Current function id, used for the highlight and the spoken selected state.
         */
        private int selectedId = -1;

        public FunctionAdapter(Context context, int functionId) {
            super(context, R.layout.item_dialog_setting_list, functionIds);
            selectedId = functionId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their previous colour, typeface, icon and delegate, so every
            // branch below sets all of them again.
            View row = convertView;
            ImageView icon;
            TextView title;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(FunctionSelectDialog.this.getActivity());
                row = inflater.inflate(R.layout.item_dialog_setting_list, parent, false);
            }

            icon = (ImageView) row.findViewById(R.id.list_item_image);
            icon.setVisibility(View.VISIBLE);

            title = (TextView) row.findViewById(R.id.setting_list_item_title);

            // When both OPTICAL1 and OPTICAL2 are listed, the OPTICAL1 row uses getLabelRes, and
            // likewise HDMI1 when HDMI2 is also listed. Every other row, including OPTICAL2 and
            // HDMI2 themselves, uses getTitleRes.
            if ((functionIds.get(position) == SourceType.OPTICAL1.id &&
                 functionIds.contains(SourceType.OPTICAL2.id))
                || (functionIds.get(position) == SourceType.HDMI1.id &&
                    functionIds.contains(SourceType.HDMI2.id))) {

                title.setText(functions[functionIds.get(position)].getLabelRes(modelNumber));

            } else {
                title.setText(functions[functionIds.get(position)].getTitleRes(modelNumber));
            }

            LinearLayout itemLayout = (LinearLayout) row.findViewById(R.id.item_layout);
            // Each bind installs a new delegate that captures this position, replacing the
            // recycled row's old one so the announcement matches the current item.
            itemLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                public void onInitializeAccessibilityNodeInfo(View host,
                                                              AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // A selected row is announced through label_selected wrapping its title text.
                    // OPTICAL_HDMIARC also counts as selected when the current id is OPTICAL1,
                    // OPTICAL2 or ARC, matching the visual highlight below.
                    if (selectedId == functionIds.get(position) ||
                        (functionIds.get(position) == SourceType.OPTICAL_HDMIARC.id &&
                         (selectedId == SourceType.OPTICAL1.id ||
                          selectedId == SourceType.OPTICAL2.id ||
                          selectedId == SourceType.ARC.id))) {
                        info.setContentDescription(
                                getString(R.string.label_selected, title.getText()));
                    }

                }
            });

            // A selected row gets the highlight colour, bold text and selectedIconRes; other rows
            // get black, normal text and iconRes. Example: current OPTICAL2 (9) with an
            // OPTICAL_HDMIARC row (15) takes the inner highlight branch.
            if (functionIds.get(position) == selectedId) {
                title.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.multiroom_highlight));
                title.setTypeface(null, Typeface.BOLD);
                icon.setImageResource(
                        functions[functionIds.get(position)].selectedIconRes);
            } else {
                if (functionIds.get(position) == SourceType.OPTICAL_HDMIARC.id) {
                    if (selectedId == SourceType.OPTICAL1.id ||
                        selectedId == SourceType.OPTICAL2.id ||
                        selectedId == SourceType.ARC.id) {

                        title.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.multiroom_highlight));
                        title.setTypeface(null, Typeface.BOLD);
                        icon.setImageResource(functions[functionIds.get(
                                position)].selectedIconRes);
                    } else {
                        title.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.black));
                        title.setTypeface(null, Typeface.NORMAL);
                        icon.setImageResource(functions[functionIds.get(
                                position)].iconRes);
                    }
                } else {
                    title.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.black));
                    title.setTypeface(null, Typeface.NORMAL);
                    icon.setImageResource(functions[functionIds.get(position)].iconRes);
                }
            }

            return row;
        }
    }
}
