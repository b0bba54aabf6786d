/*
 * Terms-of-use step. Decline writes is_agreed as false and goes back. Accept records terms_of_use
 * and replaces the container with the Google Cast terms screen. Five extra clauses are shown only
 * when the device language is Korean. Each time the screen resumes, is_agreed is set back to true,
 * so the value saved on decline only lasts until this screen resumes again.
 */
package com.lge.media.musicflow.setup.steps;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.widget.ScrollViewFastScroller;

import java.util.Locale;

public class EulaFragment extends SpeakerRouteFragment {

    public static EulaFragment newInstance() {
        return new EulaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_eula, container, false);

        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.setup_terms_of_use);
        ((TextView) v.findViewById(android.R.id.title)).setContentDescription(getString(
                R.string.setup_terms_of_use)+", "+getString(
                R.string.label_title)+"1");

        Button btnLeft = ((Button) v.findViewById(android.R.id.button1));
        btnLeft.setText(R.string.setup_terms_of_use_decline);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is written before onBackPressed, so going back leaves is_agreed false.
                mPreferences.edit().putBoolean("is_agreed", false).apply();
                mActivityReference.get().onBackPressed();
            }
        });

        Button btnRight = ((Button) v.findViewById(android.R.id.button2));
        btnRight.setText(R.string.setup_terms_of_use_accept);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreferences.edit().putBoolean("terms_of_use", true).apply();
                // Unlike BaseSetupFragment.replaceFragment, this transaction is not added to the
                // back stack, so pressing Back from the next screen does not bring this one back.
                mActivityReference.get().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, GoogleCastTermsFragment.newInstance())
                        .commit();
            }
        });

        TextView tou13 = (TextView) v.findViewById(R.id.tou_13);
        TextView tou14 = (TextView) v.findViewById(R.id.tou_14);
        TextView tou15 = (TextView) v.findViewById(R.id.tou_15);
        TextView tou16 = (TextView) v.findViewById(R.id.tou_16);
        TextView tou17 = (TextView) v.findViewById(R.id.tou_17);

        // Only the language codes are compared, ignoring case, so every Korean locale variant
        // shows the extra clauses whatever its region.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.KOREAN.getLanguage())) {
            tou13.setVisibility(View.VISIBLE);
            tou14.setVisibility(View.VISIBLE);
            tou15.setVisibility(View.VISIBLE);
            tou16.setVisibility(View.VISIBLE);
            tou17.setVisibility(View.VISIBLE);
        } else {
            tou13.setVisibility(View.GONE);
            tou14.setVisibility(View.GONE);
            tou15.setVisibility(View.GONE);
            tou16.setVisibility(View.GONE);
            tou17.setVisibility(View.GONE);
        }

        NestedScrollView scrollView = (NestedScrollView) v.findViewById(R.id.scroll_view);
        // The built-in scrollbar is hidden because the fast scroller attached below controls this
        // scroll view instead.
        scrollView.setVerticalScrollBarEnabled(false);

        ScrollViewFastScroller fastScroll = (ScrollViewFastScroller) v.findViewById(R.id.fast_scroller);
        fastScroll.setScrollView(scrollView);

        setAccessibilityFocus(v.findViewById(android.R.id.title));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, including after returning from other screens, and overwrites
        // any earlier false value.
        mPreferences.edit().putBoolean("is_agreed", true).apply();
    }
}
