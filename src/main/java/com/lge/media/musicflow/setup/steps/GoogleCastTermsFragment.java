/*
 * Shows the Google Cast terms step of setup: a title, a description whose terms-of-service and
 * privacy phrases become tappable colored links, and decline and accept buttons. onResume writes
 * is_agreed true to the inherited preferences each time the page is shown. Decline writes
 * is_agreed back to false and leaves through the activity's back handling. Accept stores
 * agree_google_cast and lock_screen_on_off as true before swapping in the welcome step.
 */
package com.lge.media.musicflow.setup.steps;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.util.DeviceUtils;

public class GoogleCastTermsFragment extends SpeakerRouteFragment {

    public GoogleCastTermsFragment() {
    }

    /**
     * Attaches an empty argument bundle, so getArguments() returns a bundle rather than null for
     * this fragment.
     */
    public static GoogleCastTermsFragment newInstance() {
        final GoogleCastTermsFragment fragment = new GoogleCastTermsFragment();

        final Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_google_cast_service, container, false);

        ((TextView) rootView.findViewById(android.R.id.title)).setText(getString(R.string.google_cast_service));
        ((TextView) rootView.findViewById(android.R.id.title)).setContentDescription(getString(R.string.google_cast_service) + ", " + getString(R.string.label_title) + 1);

        TextView serviceDescription = (TextView) rootView.findViewById(android.R.id.text2);

        SpannableString serviceSpannableString = new SpannableString(getString(R.string.google_cast_service_description));
        // Both legal phrases must occur in the description string, because lastIndexOf returns -1
        // otherwise and setSpan rejects a negative start. lastIndexOf picks the final occurrence
        // when a phrase appears more than once. For example, a phrase of length 16 that last
        // starts at index 40 gives a span from 40 to 56.
        int startIndex = getString(R.string.google_cast_service_description).lastIndexOf(getString(R.string.google_cast_service_legal));
        int endIndex = getString(R.string.google_cast_service_description).lastIndexOf(getString(R.string.google_cast_service_legal)) + getString(R.string.google_cast_service_legal).length();

        int privacyStartIndex = getString(R.string.google_cast_service_description).lastIndexOf(getString(R.string.google_cast_privacy_legal));
        int privacyEndIndex = getString(R.string.google_cast_service_description).lastIndexOf(getString(R.string.google_cast_privacy_legal)) + getString(R.string.google_cast_privacy_legal).length();

        // Tapping this range opens the terms-of-service address through DeviceUtils; the tap only
        // reaches the span because LinkMovementMethod is set on the TextView further down.
        serviceSpannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                DeviceUtils.openUrlResource(getContext(), R.string.google_cast_terms_of_service_address);
            }
        }, startIndex, endIndex, 0);

        // Tints the same range with google_cast_terms_text, so the link color comes from that
        // color resource.
        serviceSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.google_cast_terms_text)), startIndex, endIndex, 0);

        serviceSpannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                DeviceUtils.openUrlResource(getContext(), R.string.google_cast_privacy_policy_address);
            }
        }, privacyStartIndex, privacyEndIndex, 0);

        serviceSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.google_cast_terms_text)), privacyStartIndex, privacyEndIndex, 0);

        // LinkMovementMethod routes touches to the ClickableSpans, and without it taps on the
        // links do nothing; BufferType.SPANNABLE keeps the spans in the stored text.
        serviceDescription.setMovementMethod(LinkMovementMethod.getInstance());
        serviceDescription.setText(serviceSpannableString, TextView.BufferType.SPANNABLE);

        Button declineButton = (Button) rootView.findViewById(android.R.id.button1);
        declineButton.setText(R.string.setup_terms_of_use_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the is_agreed flag that onResume set, then leaves through the activity's
                // onBackPressed rather than popping the fragment back stack.
                mPreferences.edit().putBoolean("is_agreed", false).apply();
                mActivityReference.get().onBackPressed();
            }
        });

        Button acceptButton = (Button) rootView.findViewById(android.R.id.button2);
        acceptButton.setText(R.string.setup_terms_of_use_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes both flags in one apply, then replaces the container with the welcome
                // step and pushes it on the back stack under the welcome index name, so Back
                // returns to this page.
                mPreferences.edit().putBoolean("agree_google_cast", true).putBoolean("lock_screen_on_off", true).apply();
                getFragmentManager().beginTransaction().replace(R.id.container,
                        WelcomeFragment.newInstance()).addToBackStack(getString(SetupIndex.WELCOME.stringResId)).commit();
            }
        });

        setAccessibilityFocus(rootView.findViewById(android.R.id.title));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this page after a decline sets is_agreed to true
        // again.
        mPreferences.edit().putBoolean("is_agreed", true).apply();
    }
}
