/*
 * Shows the first wireless-connection setup step for adding a speaker. The screen has a title, two
 * numbered instructions with inline icons, and a device picture with a blinking LED animation
 * chosen by selectedProductType. When Next is pressed and Wi-Fi is the active network, network
 * sharing is enabled on AddProductActivity and this step is replaced by ConnectSpeakerFragment.
 * Otherwise WifiConnectionDialog is shown, targeted at this fragment. Its request code comes back
 * through onActivityResult to enableWifiAndOpenSettings, which turns Wi-Fi on and opens the system
 * Wi-Fi settings only when the result is OK.
 */
package com.lge.media.musicflow.setup.steps;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.setup.AddProductActivity;
import com.lge.media.musicflow.setup.steps.dialog.WifiConnectionDialog;
import com.lge.media.musicflow.util.DeviceUtils;

public class AddProductDescriptionFragment extends BaseSetupFragment {

    public static AddProductDescriptionFragment newInstance() {
        return new AddProductDescriptionFragment();
    }

    /**
     * Acts only on an OK dialog result; any other result code does nothing. Wi-Fi is switched on
     * only if it is currently off, and then the system Wi-Fi settings screen opens so the user can
     * join a network.
     */
    private void enableWifiAndOpenSettings(int resultCode) {
        if (resultCode == MultiroomDialogFragment.OK_RESULT_CODE) {
            // Uses the application context's WifiManager, read through the activity reference,
            // which must still hold an activity when the result arrives.
            WifiManager wifiManager = (WifiManager)
                    mActivityReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }

            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /**
     * Returns description as a spannable in which the first occurrence of the
     * setup_add_product_icon text is drawn as the add-speaker bitmap. The characters stay in the
     * text and are only rendered as the image. The description must contain that text: if indexOf
     * returns -1, the span range is invalid and setSpan throws.
     */
    private CharSequence buildAddIconText(Resources resources, String description) {
        String iconText = resources.getString(R.string.setup_add_product_icon);

        SpannableStringBuilder ssb = new SpannableStringBuilder(description);

        Bitmap imageBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_wiz_add_speaker);
        ImageSpan imageSpan = new ImageSpan(mActivityReference.get(), imageBitmap);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the image from spreading onto text inserted at either
        // edge. Example: a 3-character placeholder found at index 10 gets the span over 10 to 13.
        ssb.setSpan(imageSpan, description.indexOf(iconText), description.indexOf(iconText) + iconText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * Uses the same technique as buildAddIconText, but with the setup_function_icon text and the
     * function bitmap. In this file it is used only for the portable product's second instruction.
     */
    private CharSequence buildFunctionIconText(Resources resources, String description) {
        String iconText = resources.getString(R.string.setup_function_icon);

        SpannableStringBuilder ssb = new SpannableStringBuilder(description);

        Bitmap imageBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_wiz_function);
        ImageSpan imageSpan = new ImageSpan(mActivityReference.get(), imageBitmap);
        ssb.setSpan(imageSpan, description.indexOf(iconText), description.indexOf(iconText) + iconText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Wi-Fi dialog's request code is handled. It is the code that the Next handler
        // gives WifiConnectionDialog through setTargetFragment.
        switch (requestCode) {
            case MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE:
                enableWifiAndOpenSettings(resultCode);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without attaching it, because the fragment manager adds the
        // returned view to container.
        View view = inflater.inflate(R.layout.fragment_setup_add_product_description, container, false);

        ((TextView) view.findViewById(android.R.id.title)).setText(R.string.setup_wireless_connection_title);
        ((TextView) view.findViewById(android.R.id.title)).setContentDescription(getString(R.string.setup_wireless_connection_title) + ", " + getString(R.string.label_title) + "1");

        ((TextView) view.findViewById(R.id.setup_add_description_no_2)).setText(
                buildWifiIconText(getResources(), getString(R.string.setup_add_product_to_connect_description_02)),
                TextView.BufferType.SPANNABLE);

        // Bottom Buttons
        Button prev = (Button) view.findViewById(android.R.id.button1);
        prev.setText(R.string.setup_prev);
        // Prev returns to the previous setup step by popping the fragment back stack.
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        Button next = (Button) view.findViewById(android.R.id.button2);
        next.setText(R.string.setup_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Read again on every press, so a network change made while this screen was
                // showing is picked up.
                WifiManager wifiManager = (WifiManager) mActivityReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // The step proceeds only when the active network type is Wi-Fi. A null WifiManager
                // counts as enabled, leaving the decision to the network type alone. If Wi-Fi is
                // on but the active network is mobile data, the code falls through to the dialog.
                if ((wifiManager == null || wifiManager.isWifiEnabled()) && DeviceUtils.getActiveNetworkType(
                            mActivityReference.get()) == ConnectivityManager.TYPE_WIFI) {
                    ((AddProductActivity) mActivityReference.get()).applyNetworkShare(true);

                    ConnectSpeakerFragment fragment = ConnectSpeakerFragment.newInstance();

                    Bundle args = new Bundle();
                    args.putBoolean("arg_adding_a_new_speaker", true);
                    fragment.setArguments(args);

                    SetupIndex connectSpeaker = SetupIndex.CONNECTION_CONNECTING;
                    // The back-stack entry is named with the string of
                    // SetupIndex.CONNECTION_CONNECTING.
                    replaceFragment(fragment, getString(connectSpeaker.stringResId));
                } else {
                    WifiConnectionDialog dialog = WifiConnectionDialog.newInstance();
                    // Targeting this fragment with WIFI_TURN_ON_DIALOG_REQUEST_CODE is what routes
                    // the dialog's result to onActivityResult and, on OK, to
                    // enableWifiAndOpenSettings.
                    dialog.setTargetFragment(AddProductDescriptionFragment.this, MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE);
                    dialog.show(
                            mActivityReference.get().getSupportFragmentManager(),
                            "wifi_turn_on_dialog");
                }
            }
        });

        // Each handled product type sets its own first instruction with the add icon and its own
        // device picture. Each also sets an LED animation of one background plus two lit frames,
        // looped so the lamp appears to blink. PORTABLE also replaces the second instruction with
        // function-icon text; the other types keep the text set above. Any other type leaves these
        // views as the layout defines them.
        switch (selectedProductType) {
            case BRIDGE:
                ((TextView) view.findViewById(R.id.setup_add_description_no_1)).setText(
                        buildAddIconText(getResources(), getString(R.string.setup_add_product_to_connect_description_01_bridge)), TextView.BufferType.SPANNABLE);

                ((ImageView) view.findViewById(android.R.id.icon1)).setImageResource(R.drawable.wiz_connect_device_add_bridge);

                ((CenterAnimatedImageView) view.findViewById(android.R.id.icon2)).setFrames(
                        new int[] {
                                R.drawable.wiz_connect_led_lamp_bridge_red
                        },
                        new int[] {
                                R.drawable.wiz_connect_led_lamp_lighting_bridge_red_01,
                                R.drawable.wiz_connect_led_lamp_lighting_bridge_red_02
                        }, true);
                break;

            case PORTABLE:
                ((TextView) view.findViewById(R.id.setup_add_description_no_1)).setText(
                        buildAddIconText(getResources(), getString(R.string.setup_add_product_to_connect_description_01_portable)), TextView.BufferType.SPANNABLE);

                ((TextView) view.findViewById(R.id.setup_add_description_no_2)).setText(
                        buildFunctionIconText(getResources(), getString(R.string.setup_add_product_to_connect_description_02_portable)), TextView.BufferType.SPANNABLE);

                ((ImageView) view.findViewById(android.R.id.icon1)).setImageResource(R.drawable.wiz_connect_device_add_portable);

                ((CenterAnimatedImageView) view.findViewById(android.R.id.icon2)).setFrames(
                        new int[] {
                                R.drawable.wiz_connect_led_lamp_bg_portable
                        },
                        new int[] {
                                R.drawable.wiz_connect_led_lamp_lighting_portable_red_01,
                                R.drawable.wiz_connect_led_lamp_lighting_portable_red_02
                        }, true);
                break;

            case SMARTAUDIO:
                ((TextView) view.findViewById(R.id.setup_add_description_no_1)).setText(
                        buildAddIconText(getResources(), getString(R.string.setup_add_product_to_connect_description_01_smartaudio)), TextView.BufferType.SPANNABLE);

                ((ImageView) view.findViewById(android.R.id.icon1)).setImageResource(R.drawable.wiz_connect_device_add);

                ((CenterAnimatedImageView) view.findViewById(android.R.id.icon2)).setFrames(
                        new int[] {
                                R.drawable.wiz_connect_led_lamp_bg
                        },
                        new int[] {
                                R.drawable.wiz_connect_led_lamp_lighting_red_01,
                                R.drawable.wiz_connect_led_lamp_lighting_red_02
                        }, true);
                break;

            case SOUNDBAR:
                ((TextView) view.findViewById(R.id.setup_add_description_no_1)).setText(
                        buildAddIconText(getResources(), getString(R.string.setup_add_product_to_connect_description_01_soundbar)), TextView.BufferType.SPANNABLE);

                ((ImageView) view.findViewById(android.R.id.icon1)).setImageResource(R.drawable.wiz_connect_device_add_soundbar);

                ((CenterAnimatedImageView) view.findViewById(android.R.id.icon2)).setFrames(
                        new int[] {
                                R.drawable.wiz_connect_led_lamp_bg_soundbar
                        },
                        new int[] {
                                R.drawable.wiz_connect_led_lamp_lighting_sounebar_red_01,
                                R.drawable.wiz_connect_led_lamp_lighting_sounebar_red_02
                        }, true);
                break;

            default:
                break;
        }

        ((AddProductActivity) mActivityReference.get()).applyNetworkShare(true);

        // Moves accessibility focus to the title, whose content description appends the title
        // label and step number 1, so screen readers start at this step's heading.
        setAccessibilityFocus(view.findViewById(android.R.id.title));

        return view;
    }

}
