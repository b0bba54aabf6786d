/*
 * Lets the user choose wired or wireless setup for the selected product type and routes to the
 * matching next screen. The radio group starts on wired, and its listener recolors both option
 * labels so only the checked one is highlighted. Next writes the chosen connection type onto the
 * selectedProductType enum constant and picks the next screen from the mode, the product type and
 * the arg_adding_a_new_speaker argument. Titles and texts are set for smart audio, sound bar and
 * bridge; other types keep the layout's texts.
 */
package com.lge.media.musicflow.setup.steps;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lge.media.musicflow.R;

public class SelectConnectionModeFragment extends BaseSetupFragment {
    private RadioGroup modeGroup;
    private RadioButton wiredButton;
    private TextView wiredText;
    private LinearLayout wiredLayout;
    private RadioButton wirelessButton;
    private TextView wirelessText;
    private LinearLayout wirelessLayout;

    public static SelectConnectionModeFragment newInstance() {
        SelectConnectionModeFragment fragment = new SelectConnectionModeFragment();
        // The empty bundle keeps getArguments non‑null, so the adding‑speaker flag reads as false
        // unless a caller puts it in.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bundle.getBoolean returns false for a missing key, so without the flag wireless setup
        // goes to the standard wireless description.
        final boolean addingNewSpeaker = getArguments().getBoolean("arg_adding_a_new_speaker");
        View rootView = inflater.inflate(R.layout.fragment_setup_select_connection_mode, container, false);
        Button prevButton = (Button) rootView.findViewById(android.R.id.button1);
        prevButton.setText(R.string.setup_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SelectConnectionModeFragment.this.mActivityReference.get().onBackPressed();
            }
        });
        this.wiredLayout = (LinearLayout) rootView.findViewById(R.id.wired_connection);
        this.wirelessLayout = (LinearLayout) rootView.findViewById(R.id.wireless_connection);
        this.wiredButton = (RadioButton) rootView.findViewById(R.id.button_wired);
        this.wirelessButton = (RadioButton) rootView.findViewById(R.id.button_wireless);
        this.wiredText = (TextView) rootView.findViewById(R.id.text_wired);
        this.wirelessText = (TextView) rootView.findViewById(R.id.text_wireless);
        this.modeGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
        // Wired is the default choice, and its label is highlighted to match because the change
        // listener is not attached yet.
        this.modeGroup.check(R.id.button_wired);
        this.wiredText.setTextColor(ContextCompat.getColor(getContext(), R.color.setup_highlight_text_color));
        // Each whole row acts as a tap target that checks its radio button through the group.
        this.wiredLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SelectConnectionModeFragment.this.modeGroup.check(R.id.button_wired);
            }
        });
        this.wirelessLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SelectConnectionModeFragment.this.modeGroup.check(R.id.button_wireless);
            }
        });
        this.modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Both labels are recolored on every change, so the highlight always follows the
                // checked button.
                if (SelectConnectionModeFragment.this.wiredButton.isChecked()) {
                    SelectConnectionModeFragment.this.wiredText.setTextColor(ContextCompat.getColor(SelectConnectionModeFragment.this.getContext(), R.color.setup_highlight_text_color));
                } else {
                    SelectConnectionModeFragment.this.wiredText.setTextColor(ContextCompat.getColor(SelectConnectionModeFragment.this.getContext(), R.color.setup_text_color));
                }
                if (SelectConnectionModeFragment.this.wirelessButton.isChecked()) {
                    SelectConnectionModeFragment.this.wirelessText.setTextColor(ContextCompat.getColor(SelectConnectionModeFragment.this.getContext(), R.color.setup_highlight_text_color));
                } else {
                    SelectConnectionModeFragment.this.wirelessText.setTextColor(ContextCompat.getColor(SelectConnectionModeFragment.this.getContext(), R.color.setup_text_color));
                }
            }
        });
        Button nextButton = (Button) rootView.findViewById(android.R.id.button2);
        nextButton.setText(R.string.setup_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BaseSetupFragment nextFragment;
                SelectConnectionModeFragment selectConnectionModeFragment;
                SetupIndex setupIndex;
                switch (SelectConnectionModeFragment.this.modeGroup.getCheckedRadioButtonId()) {
                    case R.id.button_wired:
                        // 1: wired connection
                        SelectConnectionModeFragment.this.selectedProductType.connectionType = 1;
                        // A bridge on wired goes to the bridge description; every other product
                        // type goes to the wired description.
                        if (SelectConnectionModeFragment.this.selectedProductType == SpeakerType.BRIDGE) {
                            nextFragment = BridgeDescriptionFragment.newInstance2();
                            selectConnectionModeFragment = SelectConnectionModeFragment.this;
                            setupIndex = SetupIndex.BRIDGE;
                            break;
                        } else {
                            nextFragment = WiredDescriptionFragment.newInstance();
                            selectConnectionModeFragment = SelectConnectionModeFragment.this;
                            setupIndex = SetupIndex.WIRED;
                            break;
                        }
                    case R.id.button_wireless:
                        // 2: wireless connection
                        SelectConnectionModeFragment.this.selectedProductType.connectionType = 2;
                        // Wireless setup of an added speaker goes to the add‑product description;
                        // otherwise the first wireless step follows.
                        if (addingNewSpeaker) {
                            nextFragment = AddProductDescriptionFragment.newInstance();
                            selectConnectionModeFragment = SelectConnectionModeFragment.this;
                            setupIndex = SetupIndex.ADD_PRODUCT;
                            break;
                        } else {
                            nextFragment = WirelessDescriptionFragment.newInstance();
                            selectConnectionModeFragment = SelectConnectionModeFragment.this;
                            setupIndex = SetupIndex.WIRELESS_1;
                            break;
                        }
                    // No button checked means the tap does nothing.
                    default:
                        return;
                }
                selectConnectionModeFragment.replaceFragment(nextFragment, selectConnectionModeFragment.getString(setupIndex.stringResId));
            }
        });
        switch (this.selectedProductType) {
            case SMARTAUDIO:
                ((TextView) rootView.findViewById(android.R.id.title)).setText(getString(R.string.setup_connect_musicflow_product_smartaudio));
                ((TextView) rootView.findViewById(android.R.id.title)).setContentDescription(getString(R.string.setup_connect_musicflow_product_smartaudio) + ", " + getString(R.string.label_title) + "1");
                ((TextView) rootView.findViewById(android.R.id.text1)).setText(getString(R.string.setup_select_method_to_connect_to_ap_smartaudio));
                ((TextView) rootView.findViewById(R.id.setup_select_wired_connection_text)).setText(getString(R.string.setup_select_wired_connection_smartaudio));
                ((TextView) rootView.findViewById(R.id.setup_select_wireless_connection_text)).setText(getString(R.string.setup_select_wireless_connection_smartaduio));
                break;
            case SOUNDBAR:
                ((TextView) rootView.findViewById(android.R.id.title)).setText(getString(R.string.setup_connect_musicflow_product_soundbar));
                ((TextView) rootView.findViewById(android.R.id.title)).setContentDescription(getString(R.string.setup_connect_musicflow_product_soundbar) + ", " + getString(R.string.label_title) + "1");
                ((TextView) rootView.findViewById(android.R.id.text1)).setText(getString(R.string.setup_select_method_to_connect_to_ap_soundbar));
                ((TextView) rootView.findViewById(R.id.setup_select_wired_connection_text)).setText(getString(R.string.setup_select_wired_connection_soundbar));
                ((TextView) rootView.findViewById(R.id.setup_select_wireless_connection_text)).setText(getString(R.string.setup_select_wireless_connection_soundbar));
                break;
            case BRIDGE:
                ((TextView) rootView.findViewById(android.R.id.title)).setText(getString(R.string.setup_bridge_connection_title));
                ((TextView) rootView.findViewById(android.R.id.title)).setContentDescription(getString(R.string.setup_bridge_connection_title) + ", " + getString(R.string.label_title) + "1");
                ((TextView) rootView.findViewById(android.R.id.text1)).setText(getString(R.string.setup_select_method_to_connect_to_ap_bridge));
                ((TextView) rootView.findViewById(R.id.setup_select_wired_connection_text)).setText(getString(R.string.setup_select_wired_connection_smartaudio));
                ((TextView) rootView.findViewById(R.id.setup_select_wireless_connection_text)).setText(getString(R.string.setup_select_wireless_connection_smartaduio));
                break;
        }
        // Accessibility focus lands on the title set above.
        setAccessibilityFocus(rootView.findViewById(android.R.id.title));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen shows wired selected again, not the
        // last choice.
        this.wiredButton.setChecked(true);
        this.wirelessButton.setChecked(false);
    }
}
