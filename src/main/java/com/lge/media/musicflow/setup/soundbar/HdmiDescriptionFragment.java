/*
 * Setup step describing the HDMI connection. The info button opens the HDMI help dialog
 * (GuideDialogFragment type 1). Prev pops back to the connection choice. Next replaces this step
 * with ConnectionCompleteFragment. OpticalDescriptionFragment has the same structure but opens the
 * optical guide.
 */
package com.lge.media.musicflow.setup.soundbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.setup.steps.BaseSetupFragment;

public class HdmiDescriptionFragment extends BaseSetupFragment {
    public static HdmiDescriptionFragment newInstance() {
        return new HdmiDescriptionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sound_bar_hdmi_description, container, false);

        ((TextView) view.findViewById(android.R.id.title))
                .setText(R.string.setup_sound_bar_title);
        ((TextView) view.findViewById(android.R.id.title))
                .setContentDescription(getString(R.string.setup_sound_bar_title) + ", " +
                        getString(R.string.label_title) + "1");
        final Button infoButton = (Button) view.findViewById(R.id.setup_info_button);
        // The info button is shown explicitly, whatever visibility the layout gives it.
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 selects the HDMI guide. The dialog is shown on the activity's fragment
                // manager with an empty tag.
                GuideDialogFragment.newInstance(1).show(mActivityReference.get().getSupportFragmentManager(), "");
            }
        });
        infoButton.setContentDescription(getString(R.string.label_help));

        Button prevButton = (Button) view.findViewById(android.R.id.button1);
        prevButton.setText(R.string.setup_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping returns to the previous entry on the back stack, which is normally the
                // connection choice screen.
                getFragmentManager().popBackStack();
            }
        });

        Button nextButton = (Button) view.findViewById(android.R.id.button2);
        nextButton.setText(R.string.setup_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replaceFragment comes from BaseSetupFragment; the same completion step follows
                // both the HDMI and the optical descriptions.
                replaceFragment(ConnectionCompleteFragment.newInstance(), null);
            }
        });
        // Screen-reader focus starts on the title of the new step.
        setAccessibilityFocus(view.findViewById(android.R.id.title));

        return view;
    }
}
