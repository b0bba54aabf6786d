/*
 * Final step of sound bar setup, confirming that the connection is done. Prev pops the back stack
 * to the previous description step. Finish closes the hosting activity. When setup was not started
 * from settings, Finish first launches the update-check activity, so the first-time setup
 * continues into that check.
 */
package com.lge.media.musicflow.setup.soundbar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.setup.update.SetupUpdateCheckActivity;

public class ConnectionCompleteFragment extends SpeakerRouteFragment {
    public static ConnectionCompleteFragment newInstance() {
        return new ConnectionCompleteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_sound_bar_connection_complete, container, false);

        ((TextView) view.findViewById(android.R.id.title))
                .setText(R.string.setup_sound_bar_connection_title);
        ((TextView) view.findViewById(android.R.id.title))
                .setContentDescription(getString(R.string.setup_sound_bar_connection_title) + ", " +
                        getString(R.string.label_title) + "1");

        Button prevButton = (Button) view.findViewById(android.R.id.button1);
        prevButton.setText(R.string.setup_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        Button finishButton = (Button) view.findViewById(android.R.id.button2);
        finishButton.setText(R.string.setup_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be a SoundBarActivity; any other host throws
                // ClassCastException when Finish is tapped.
                if (!((SoundBarActivity) mActivityReference.get()).isFromSetting()) {
                    startActivity(new Intent(mActivityReference.get(), SetupUpdateCheckActivity.class));
                }
                // The activity is finished in both branches, after any new activity has been
                // started.
                mActivityReference.get().finish();
            }
        });
        // Screen-reader focus moves to the title, so the new step is announced first.
        setAccessibilityFocus(view.findViewById(android.R.id.title));

        return view;
    }
}
