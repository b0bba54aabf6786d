/*
 * Shows a screen that offers more information about Google Cast. Pressing Back, tapping "no
 * thanks" or tapping "read more" each store true under the "learn_google_cast" preference. Back
 * and "no thanks" also finish the hosting activity. "Read more" opens a web address taken from a
 * string resource and leaves the activity running. The key listener only receives Back because the
 * root view is made focusable and given focus as soon as it is inflated.
 */
package com.lge.media.musicflow.setup.googlecast;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.SpeakerRouteFragment;

public class LearnMoreFragment extends SpeakerRouteFragment {
    public static LearnMoreFragment newInstance() {
        return new LearnMoreFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_cast_learn_more, container, false);

        // A view only gets key events while it holds focus, so without these two calls the Back
        // handling below would never run in touch mode.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Back is handled; the press falls through to the return below
                // and yields false, because Back is not Menu.
                if (keyCode ==  KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    mPreferences.edit().putBoolean("learn_google_cast", true).apply();
                    mActivityReference.get().finish();
                    return true;
                }

                // Menu is consumed on both press and release, so no menu opens; every other key is
                // passed on unhandled.
                return (keyCode == KeyEvent.KEYCODE_MENU);
            }
        });
        ((TextView) view.findViewById(android.R.id.title)).setText(
                mActivityReference.get().getString(
                        R.string.google_cast_select_google_cast_learn_more));

        Button noThanksButton = (Button) view.findViewById(android.R.id.button1);
        noThanksButton.setText(R.string.google_cast_no_thanks);
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreferences.edit().putBoolean("learn_google_cast", true).apply();
                mActivityReference.get().finish();
            }
        });

        Button readMoreButton = (Button) view.findViewById(android.R.id.button2);
        readMoreButton.setText(R.string.google_cast_read_more);
        // The spoken description adds the browser label so screen-reader users know the tap leaves
        // the app.
        readMoreButton.setContentDescription(getString(R.string.google_cast_read_more) + ", " + getString(R.string.label_open_browser));
        readMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the browser opens, and this fragment stays in place
                // underneath it.
                mPreferences.edit().putBoolean("learn_google_cast", true).apply();
                DeviceUtils.openUrlResource(getContext(), R.string.google_cast_learn_cast_address);
            }
        });

        return view;
    }
}
