/*
 * First sound bar setup step, where the user picks an optical or HDMI connection. Each whole row
 * is clickable and checks its radio button in the shared group. A checked-change listener
 * recolours both labels so that only the selected one is highlighted. Next opens the matching
 * description step. Skip, labelled Cancel when the screen is opened from settings, finishes the
 * activity. Outside settings, Skip first launches the update-check activity. onStart resets the
 * choice to optical whenever the fragment starts.
 */
package com.lge.media.musicflow.setup.soundbar;

import android.content.Intent;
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
import com.lge.media.musicflow.setup.steps.BaseSetupFragment;
import com.lge.media.musicflow.setup.update.SetupUpdateCheckActivity;

public class SoundBarConnectionFragment extends BaseSetupFragment {
    /**
     * These view fields are assigned in onCreateView and used later by the listeners and by
     * onStart, which runs after the view exists.
     */
    private LinearLayout opticalLayout;
    private LinearLayout hdmiLayout;
    private RadioButton opticalButton;
    private RadioButton hdmiButton;
    private TextView opticalText;
    private TextView hdmiText;
    private RadioGroup connectionGroup;
    /**
     * True when the screen was opened from settings. It changes the Skip label and suppresses the
     * update check.
     */
    private boolean fromSetting = false;

    public static SoundBarConnectionFragment newInstance(boolean fromSetting) {
        SoundBarConnectionFragment fragment = new SoundBarConnectionFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("from_setting", fromSetting);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBoolean returns false when the key is absent, so the flow defaults to first-time
        // setup.
        this.fromSetting = getArguments().getBoolean("from_setting");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_sound_bar_connection, container, false);

        ((TextView) view.findViewById(android.R.id.title))
                .setText(R.string.setup_sound_bar_title);
        ((TextView) view.findViewById(android.R.id.title))
                .setContentDescription(getString(R.string.setup_sound_bar_title) + ", " +
                        getString(R.string.label_title) + "1");

        Button skipButton = (Button) view.findViewById(android.R.id.button1);
        skipButton.setText(R.string.setup_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only first-time setup continues to the update check; from settings the activity
                // just closes.
                if (!fromSetting) {
                    startActivity(new Intent(mActivityReference.get(), SetupUpdateCheckActivity.class));
                }
                mActivityReference.get().finish();
            }
        });

        opticalLayout = (LinearLayout)view.findViewById(R.id.optical_connection);
        hdmiLayout = (LinearLayout)view.findViewById(R.id.hdmi_connection);
        opticalButton = (RadioButton)view.findViewById(R.id.button_optical);
        hdmiButton = (RadioButton)view.findViewById(R.id.button_hdmi);
        opticalText = (TextView)view.findViewById(R.id.text_optical);
        hdmiText = (TextView)view.findViewById(R.id.text_hdmi);
        connectionGroup = (RadioGroup)view.findViewById(R.id.radio_group);
        // The group is checked before its listener is attached at the end of this block. The
        // listener therefore does not fire here, and the optical label colour is set by hand on
        // the next line.
        connectionGroup.check(R.id.button_optical);
        opticalText.setTextColor(ContextCompat.getColor(getContext(),
                R.color.setup_highlight_text_color));
        // Clicking anywhere in a row checks that row's radio button, which in turn triggers the
        // colour listener.
        opticalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionGroup.check(R.id.button_optical);
            }
        });
        hdmiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionGroup.check(R.id.button_hdmi);
            }
        });
        connectionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Both labels are recomputed on every change, so exactly the checked option is
                // highlighted and the other gets the normal text colour.
                opticalText.setTextColor(opticalButton.isChecked() ? ContextCompat.getColor(
                        getContext(), R.color.setup_highlight_text_color) : ContextCompat
                        .getColor(
                        getContext(), R.color.setup_text_color));
                hdmiText.setTextColor(hdmiButton.isChecked() ? ContextCompat.getColor(getContext
                        (), R.color.setup_highlight_text_color) : ContextCompat.getColor
                        (getContext(), R.color.setup_text_color));
            }
        });

        Button nextButton = (Button) view.findViewById(android.R.id.button2);
        nextButton.setText(R.string.setup_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked id decides the next step. With nothing checked (-1) the default case
                // does nothing and the user stays here.
                switch (connectionGroup.getCheckedRadioButtonId()) {
                    case R.id.button_optical:
                        replaceFragment(OpticalDescriptionFragment.newInstance(), null);
                        break;
                    case R.id.button_hdmi:
                        replaceFragment(HdmiDescriptionFragment.newInstance(), null);
                        break;
                    default:
                        break;
                }
            }
        });

        // From settings, the left button reads Cancel; its click behaviour was already set above
        // and does not change.
        if (fromSetting) {
            skipButton.setText(android.R.string.cancel);
            nextButton.setText(R.string.setup_next);
        }

        setAccessibilityFocus(view.findViewById(android.R.id.title));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Optical is reselected every time the fragment starts, for example when returning from a
        // description step or from the background. Checking the button notifies its group, so the
        // colour listener runs too.
        opticalButton.setChecked(true);
        hdmiButton.setChecked(false);
    }


}
