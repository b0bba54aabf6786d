/*
 * Builds the help dialog for a speaker setup step. The guide type passed to newInstance picks one
 * of three guide layouts: wired, wireless or wireless add. The layout's numbered step texts and
 * pictures are then filled in for the product type held statically in BaseSetupFragment.
 * newInstance stores the type in the arguments, onCreate copies it into guideType, and
 * createDialog reads it to choose the layout. The apply*Images helpers set the step pictures for
 * the wireless layouts, and the create*IconText helpers draw a small bitmap over a placeholder
 * word inside a step string.
 */
package com.lge.media.musicflow.setup.steps.dialog;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.setup.steps.BaseSetupFragment;
import com.lge.media.musicflow.setup.steps.CenterAnimatedImageView;
import com.lge.media.musicflow.util.DeviceUtils;

public class ConnectionGuideDialog extends MultiroomDialogFragment {
    /**
     * Selects the layout in createDialog: 0 is wired, 1 is wireless and 2 is wireless add. Any
     * other value matches no case, so createDialog returns a null view. It holds 0 until onCreate
     * reads the argument.
     */
    private int guideType = 0;

    /**
     * The guide type travels in the arguments under "guide_type", which onCreate reads back. An
     * instance made with the bare constructor has no arguments for onCreate to read.
     */
    public static ConnectionGuideDialog newInstance(int type) {
        ConnectionGuideDialog dlg = new ConnectionGuideDialog();

        Bundle args = new Bundle();
        args.putInt("guide_type", type);

        dlg.setArguments(args);
        return dlg;
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // All three guides share the same help title; only the body layout differs.
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.setup_help)));

        View dlgView = null;
        // productName stays null when the product type matches none of the four cases. That null
        // is then passed into the step strings that are formatted with the product name below.
        String productName = null;
        switch (BaseSetupFragment.selectedProductType)
        {
            case BRIDGE:
                productName = getString(R.string.setup_bridge);
                break;
            case SMARTAUDIO:
                productName = getString(R.string.setup_smart_audio);
                break;
            case SOUNDBAR:
                productName = getString(R.string.setup_sound_bar);
                break;
            case PORTABLE:
                productName = getString(R.string.setup_portable);
                break;
        }

        // The three cases inflate different layouts, so the view ids used in each branch belong
        // only to that branch's layout.
        switch (guideType) {
            case 0:// Wired
                dlgView = inflater.inflate(R.layout.dialog_wired_connection_guide, null);

                if (dlgView != null) {
                    // The wired guide handles only bridge, smart audio and sound bar. For a
                    // portable product, steps 1, 5, 7 and 9 and the pictures keep whatever the
                    // layout file defines.
                    switch (BaseSetupFragment.selectedProductType) {
                        case BRIDGE:
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_1)).setText(getString(R.string.setup_help_for_wired_connection_description_no_1_bridge));
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_5)).setText(getString(R.string.setup_help_for_wired_connection_description_no_5_bridge));
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_7)).setText(getString(R.string.setup_help_for_wired_connection_description_no_7_bridge));
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_9)).setText(getString(R.string.setup_help_for_wired_connection_description_no_9_bridge));

                            ((ImageView) dlgView.findViewById(R.id.audio_background_image_1)).setImageResource(R.drawable.wiz_info_bridge_bg);
                            ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_2)).setFrames(new int[]{R.drawable.wiz_info_bridge_bg}, new int[]{R.drawable.wiz_info_bridge_bg, R.drawable.wiz_info_bridge_lighting_red}, true);
                            ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_6)).setFrames(new int[]{R.drawable.wiz_info_bridge_bg}, new int[]{R.drawable.wiz_info_bridge_bg, R.drawable.wiz_info_bridge_lighting_white}, true);
                            break;
                        // Unlike the bridge branch, step 5 goes through createWifiIconText here,
                        // so the smart audio string must contain the Wi-Fi placeholder. It is set
                        // as SPANNABLE so that the image span stays attached to the text.
                        case SMARTAUDIO:
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_1)).setText(getString(R.string.setup_help_for_wired_connection_description_no_1_smartaudio));
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_5)).setText(createWifiIconText(getResources(), getString(R.string.setup_help_for_wired_connection_description_no_5_smartaudio)), TextView.BufferType.SPANNABLE);
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_7)).setText(getString(R.string.setup_help_for_wired_connection_description_no_7_smartaudio));
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_9)).setText(getString(R.string.setup_help_for_wired_connection_description_no_9_smartaudio));

                            ((ImageView) dlgView.findViewById(R.id.audio_background_image_1)).setImageResource(R.drawable.wiz_info_smart_audio_bg);
                            ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_2)).setFrames(new int[]{R.drawable.wiz_info_smart_audio_bg},
                                    new int[]{R.drawable.wiz_info_smart_audio_lighting_white_01, R.drawable.wiz_info_smart_audio_lighting_white_02, R.drawable.wiz_info_smart_audio_lighting_white_03}, false);
                            ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_6)).setFrames(new int[]{R.drawable.wiz_info_smart_audio_bg}, new int[]{R.drawable.wiz_info_smart_audio_bg, R.drawable.wiz_info_smart_audio_lighting_white_01}, true);
                            break;
                        // This follows the same pattern as smart audio. Pictures 2 and 6 start
                        // from the hello and Wi-Fi drawables rather than from the plain
                        // background.
                        case SOUNDBAR:
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_1)).setText(getString(R.string.setup_help_for_wired_connection_description_no_1_soundbar));
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_5)).setText(createWifiIconText(getResources(), getString(R.string.setup_help_for_wired_connection_description_no_5_soundbar)), TextView.BufferType.SPANNABLE);
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_7)).setText(getString(R.string.setup_help_for_wired_connection_description_no_7_soundbar));
                            ((TextView) dlgView.findViewById(R.id.wired_setup_guide_9)).setText(getString(R.string.setup_help_for_wired_connection_description_no_9_soundbar));

                            ((ImageView) dlgView.findViewById(R.id.audio_background_image_1)).setImageResource(R.drawable.wiz_info_soundbar_bg);
                            ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_2)).setFrames(new int[]{R.drawable.wiz_info_soundbar_hello}, new int[]{R.drawable.wiz_info_soundbar_hello, R.drawable.wiz_info_soundbar_lighting_white}, true);
                            ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_6)).setFrames(new int[]{R.drawable.wiz_info_soundbar_wifi}, new int[]{R.drawable.wiz_info_soundbar_wifi, R.drawable.wiz_info_soundbar_lighting_white}, true);
                            break;
                    }

                    // Steps 2 and 8 are the same for every product. Step 2 is formatted with the
                    // product name, step 8 with BaseSetupFragment.wifiSsid.
                    TextView guideContentTextView = (TextView) dlgView.findViewById(R.id.wired_setup_guide_2);
                    String wiredGuide = getString(R.string.setup_help_for_wired_connection_description_no_2, productName);
                    guideContentTextView.setText(wiredGuide);
                    guideContentTextView = (TextView) dlgView.findViewById(R.id.wired_setup_guide_8);
                    wiredGuide = getString(R.string.setup_help_for_wired_connection_description_no_8, BaseSetupFragment.wifiSsid);
                    guideContentTextView.setText(wiredGuide);
                }
                break;
            case 1:// Wireless
                dlgView = inflater.inflate(R.layout.dialog_wireless_connection_guide, null);

                if (dlgView != null) {
                    // The wireless guide has no bridge case, so for a bridge only the shared steps
                    // below are filled. Step 1 reuses each product's wired step 1 string.
                    switch (BaseSetupFragment.selectedProductType) {
                        case SMARTAUDIO:
                            // guideType is 1 here, which makes the helper choose the wireless
                            // frames for picture 4.
                            applySmartAudioImages(dlgView, guideType);
                            ((TextView) dlgView.findViewById(R.id.wireless_setup_guide_1)).setText(getString(R.string.setup_help_for_wired_connection_description_no_1_smartaudio));
                            break;
                        case SOUNDBAR:
                            applySoundbarImages(dlgView, guideType);
                            ((TextView) dlgView.findViewById(R.id.wireless_setup_guide_1)).setText(getString(R.string.setup_help_for_wired_connection_description_no_1_soundbar));
                            break;
                        case PORTABLE:
                            applyPortableImages(dlgView, guideType);
                            ((TextView) dlgView.findViewById(R.id.wireless_setup_guide_1)).setText(getString(R.string.setup_help_for_wired_connection_description_no_1_portable));
                            break;
                    }

                    // These steps are the same for every product. Only step 3 is formatted with
                    // productName, and steps 6, 7 and 8 get the Wi-Fi icon.
                    TextView guideContentTextView = (TextView) dlgView.findViewById(R.id.wireless_setup_guide_2);
                    String wirelessGuide = getString(R.string.setup_help_for_wireless_connection_description_no_2);
                    guideContentTextView.setText(wirelessGuide);
                    guideContentTextView = (TextView) dlgView.findViewById(R.id.wireless_setup_guide_3);
                    wirelessGuide = getString(R.string.setup_help_for_wireless_connection_description_no_3, productName);
                    guideContentTextView.setText(wirelessGuide);
                    guideContentTextView = (TextView) dlgView.findViewById(R.id.wireless_setup_guide_6);
                    wirelessGuide = getString(R.string.setup_help_for_wireless_connection_description_no_6);
                    // Steps 6 to 8 each need the Wi-Fi placeholder in their string, because
                    // createWifiIconText places the icon at its position.
                    guideContentTextView.setText(createWifiIconText(getResources(), wirelessGuide), TextView.BufferType.SPANNABLE);
                    guideContentTextView = (TextView) dlgView.findViewById(R.id.wireless_setup_guide_7);
                    wirelessGuide = getString(R.string.setup_help_for_wireless_connection_description_no_7);
                    guideContentTextView.setText(createWifiIconText(getResources(), wirelessGuide), TextView.BufferType.SPANNABLE);
                    guideContentTextView = (TextView) dlgView.findViewById(R.id.wireless_setup_guide_8);
                    wirelessGuide = getString(R.string.setup_help_for_wireless_connection_description_no_8);
                    guideContentTextView.setText(createWifiIconText(getResources(), wirelessGuide), TextView.BufferType.SPANNABLE);
                    guideContentTextView = (TextView) dlgView.findViewById(R.id.wireless_setup_guide_9);
                    wirelessGuide = getString(R.string.setup_help_for_wireless_connection_description_no_9);
                    guideContentTextView.setText(wirelessGuide);
                    guideContentTextView = (TextView) dlgView.findViewById(R.id.wireless_setup_guide_10);
                    wirelessGuide = getString(R.string.setup_help_for_wireless_connection_description_no_10);
                    guideContentTextView.setText(wirelessGuide);
                }
                break;
            case 2:// Wireless add
                dlgView = inflater.inflate(R.layout.dialog_wireless_add_connection_guide, null);
                if (dlgView != null) {
                    // All four product types are handled in this guide. After the switch, steps 2
                    // and 3 are plain text, with step 3 formatted with productName. Steps 7 and 8
                    // get the add-product icon.
                    switch (BaseSetupFragment.selectedProductType) {
                        case BRIDGE:
                            // guideType is 2 here. The bridge helper sets the same frames for any
                            // guide type.
                            applyBridgeImages(dlgView, guideType);
                            ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_1)).setText(getString(R.string.setup_help_for_wired_connection_description_no_1_bridge));
                            ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_6)).setText(createWifiIconText(getResources(), getString(R.string.setup_help_for_wireless_add_connection_description_no_6_bridge)), TextView.BufferType.SPANNABLE);
                            break;
                        case SMARTAUDIO:
                            applySmartAudioImages(dlgView, guideType);
                            ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_1)).setText(getString(R.string.setup_help_for_wired_connection_description_no_1_smartaudio));
                            ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_6)).setText(createWifiIconText(getResources(), getString(R.string.setup_help_for_wireless_add_connection_description_no_6_smartaudio)), TextView.BufferType.SPANNABLE);
                            break;
                        case SOUNDBAR:
                            applySoundbarImages(dlgView, guideType);
                            ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_1)).setText(getString(R.string.setup_help_for_wired_connection_description_no_1_soundbar));
                            ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_6)).setText(createWifiIconText(getResources(), getString(R.string.setup_help_for_wireless_add_connection_description_no_6_soundbar)), TextView.BufferType.SPANNABLE);
                            break;
                        case PORTABLE:
                            // Step 6 for a portable uses the function icon and its placeholder
                            // instead of the Wi-Fi one.
                            applyPortableImages(dlgView, guideType);
                            ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_1)).setText(getString(R.string.setup_help_for_wired_connection_description_no_1_portable));
                            ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_6)).setText(createFunctionIconText(getResources(), getString(R.string.setup_help_for_wireless_add_connection_description_no_6_portable)), TextView.BufferType.SPANNABLE);
                            break;
                    }

                    ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_2)).setText(getString(R.string.setup_help_for_wireless_add_connection_description_no_2));
                    ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_3)).setText(getString(R.string.setup_help_for_wireless_add_connection_description_no_3, productName));
                    ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_7)).setText(createAddProductIconText(getResources(), getString(R.string.setup_help_for_wireless_add_connection_description_no_7)), TextView.BufferType.SPANNABLE);
                    ((TextView) dlgView.findViewById(R.id.wireless_add_setup_guide_8)).setText(createAddProductIconText(getResources(), getString(R.string.setup_help_for_wireless_add_connection_description_no_8)), TextView.BufferType.SPANNABLE);
                }
                break;
        }

        // The only button closes the dialog and sends no result back to any fragment.
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The view is null when guideType is outside 0 to 2, since no case assigns it.
        return dlgView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance is kept across activity recreation and onCreate does not run again
        // for it, so the guideType read below stays in the field.
        setRetainInstance(true);

        // This depends on arguments having been set, as newInstance does. The value is read here,
        // before the dialog body is built from it.
        guideType = getArguments().getInt("guide_type");
    }

    /**
     * Sets the four step pictures for a bridge. Only the wireless add branch calls this, and the
     * frames are the same whatever guideType holds.
     */
    private void applyBridgeImages(View dlgView, int guideType) {
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_1)).setImageResource(new int[]{R.drawable.wiz_info_bridge_bg});
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_2)).setFrames(new int[]{R.drawable.wiz_info_bridge_bg}, new int[]{R.drawable.wiz_info_bridge_bg, R.drawable.wiz_info_bridge_lighting_white}, true);
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_3)).setImageResource(new int[]{R.drawable.wiz_info_bridge_bg, R.drawable.wiz_info_bridge_lighting_red});
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_4)).setFrames(new int[]{R.drawable.wiz_info_bridge_bg}, new int[]{R.drawable.wiz_info_bridge_lighting_white, R.drawable.wiz_info_bridge_lighting_red}, true);
    }

    /**
     * Pictures 1 to 3 are fixed for smart audio; picture 4 depends on the guide type.
     */
    private void applySmartAudioImages(View dlgView, int guideType) {
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_1)).setImageResource(new int[]{R.drawable.wiz_info_smart_audio_bg});
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_2)).setFrames(new int[]{R.drawable.wiz_info_smart_audio_bg},
                new int[]{R.drawable.wiz_info_smart_audio_lighting_white_01, R.drawable.wiz_info_smart_audio_lighting_white_02, R.drawable.wiz_info_smart_audio_lighting_white_03}, false);
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_3)).setImageResource(new int[]{R.drawable.wiz_info_smart_audio_bg, R.drawable.wiz_info_smart_audio_lighting_red});

        // For 1 (wireless), picture 4's second frame array is the background and red. For 2
        // (wireless add), it is white_01 and red. Any other value leaves picture 4 as the layout
        // defines it.
        switch (guideType) {
            case 1:
                ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_4)).setFrames(new int[]{R.drawable.wiz_info_smart_audio_bg}, new int[]{R.drawable.wiz_info_smart_audio_bg, R.drawable.wiz_info_smart_audio_lighting_red}, true);
                break;
            case 2:
                ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_4)).setFrames(new int[]{R.drawable.wiz_info_smart_audio_bg}, new int[]{R.drawable.wiz_info_smart_audio_lighting_white_01, R.drawable.wiz_info_smart_audio_lighting_red}, true);
                break;
        }
    }

    /**
     * Picture 1 receives four drawables: the background plus the normal power, F and play lights.
     * Picture 3 swaps the power light for the red one.
     */
    private void applyPortableImages(View dlgView, int guideType) {
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_1)).setImageResource(new int[]{R.drawable.wiz_info_portable_audio_bg,
                R.drawable.wiz_info_portable_audio_lighting_power_normal,
                R.drawable.wiz_info_portable_audio_lighting_f_normal,
                R.drawable.wiz_info_portable_audio_lighting_play_normal});

        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_2)).setFrames(
                new int[]{R.drawable.wiz_info_portable_audio_bg, R.drawable.wiz_info_portable_audio_lighting_f_normal, R.drawable.wiz_info_portable_audio_lighting_play_normal},
                new int[]{R.drawable.wiz_info_portable_audio_lighting_power_normal, R.drawable.wiz_info_portable_audio_lighting_power_white}, true);

        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_3)).setImageResource(new int[]{R.drawable.wiz_info_portable_audio_bg,
                R.drawable.wiz_info_portable_audio_lighting_power_red,
                R.drawable.wiz_info_portable_audio_lighting_f_normal,
                R.drawable.wiz_info_portable_audio_lighting_play_normal});

        // Picture 4 keeps the background, power and play lights in its first array. Only the F
        // light drawables differ by guide type: red and normal for 1, white and red for 2.
        switch (guideType) {
            case 1:
                ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_4)).setFrames(new int[]{R.drawable.wiz_info_portable_audio_bg, R.drawable.wiz_info_portable_audio_lighting_power_normal, R.drawable.wiz_info_portable_audio_lighting_play_normal},
                        new int[]{R.drawable.wiz_info_portable_audio_lighting_f_red, R.drawable.wiz_info_portable_audio_lighting_f_normal}, true);
                break;
            case 2:
                ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_4)).setFrames(new int[]{R.drawable.wiz_info_portable_audio_bg, R.drawable.wiz_info_portable_audio_lighting_power_normal, R.drawable.wiz_info_portable_audio_lighting_play_normal},
                        new int[]{R.drawable.wiz_info_portable_audio_lighting_f_white, R.drawable.wiz_info_portable_audio_lighting_f_red}, true);
                break;
        }
    }

    /**
     * Sound bar pictures follow the same scheme as smart audio. Picture 4's second array is Wi-Fi
     * and red for wireless, and white and red for wireless add.
     */
    private void applySoundbarImages(View dlgView, int guideType) {
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_1)).setImageResource(new int[]{R.drawable.wiz_info_soundbar_bg});
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_2)).setFrames(new int[]{R.drawable.wiz_info_soundbar_hello}, new int[]{R.drawable.wiz_info_soundbar_hello, R.drawable.wiz_info_soundbar_lighting_white}, true);
        ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_3)).setImageResource(new int[]{R.drawable.wiz_info_soundbar_wifi, R.drawable.wiz_info_soundbar_lighting_red});

        switch (guideType) {
            case 1:
                ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_4)).setFrames(new int[]{R.drawable.wiz_info_soundbar_wifi}, new int[]{R.drawable.wiz_info_soundbar_wifi, R.drawable.wiz_info_soundbar_lighting_red}, true);
                break;
            case 2:
                ((CenterAnimatedImageView) dlgView.findViewById(R.id.audio_background_image_4)).setFrames(new int[]{R.drawable.wiz_info_soundbar_wifi}, new int[]{R.drawable.wiz_info_soundbar_lighting_white, R.drawable.wiz_info_soundbar_lighting_red}, true);
                break;
        }
    }

    /**
     * Places the add-product bitmap over the first occurrence of the placeholder string in source.
     * For example, a 3-character placeholder found at index 10 gives a span from 10 to 13. The
     * source must contain the placeholder: indexOf returns -1 otherwise, and setSpan rejects a
     * negative start.
     */
    private CharSequence createAddProductIconText(Resources resources, String source) {
        final String iconString = resources.getString(R.string.setup_add_product_icon);
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        // A new bitmap is decoded from resources on every call.
        Bitmap iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_wiz_add_speaker_01);
        // EXCLUSIVE_EXCLUSIVE means text inserted at either edge of the placeholder does not join
        // the image span. The Context for the span comes from the inherited mActivityReference.
        builder.setSpan(new ImageSpan(mActivityReference.get(), iconBitmap), source.indexOf(iconString), source.indexOf(iconString) + iconString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Uses the same placeholder-to-image scheme as createAddProductIconText, with the function
     * placeholder and icon. Only the portable wireless add step 6 uses it.
     */
    private CharSequence createFunctionIconText(Resources resources, String source) {
        final String iconString = resources.getString(R.string.setup_function_icon);
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        Bitmap iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_wiz_function);
        builder.setSpan(new ImageSpan(mActivityReference.get(), iconBitmap), source.indexOf(iconString), source.indexOf(iconString) + iconString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Uses the same scheme with the Wi-Fi placeholder and icon. It is the helper used most often,
     * across the wired, wireless and wireless add guides.
     */
    protected CharSequence createWifiIconText(Resources resources, String source) {
        final String wirelessWifiIconStr = resources.getString(R.string.setup_wireless_wifi_icon);
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        Bitmap wifiIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_wiz_wifi_01);
        builder.setSpan(new ImageSpan(mActivityReference.get(), wifiIconBitmap), source.indexOf(wirelessWifiIconStr), source.indexOf(wirelessWifiIconStr) + wirelessWifiIconStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }
}
