/*
 * Help dialog explaining how to connect a sound bar, either optically (type 0) or by HDMI (type
 * 1). newInstance puts the type in the arguments, and onCreate copies it into guideType.
 * createDialog then fills the numbered text rows and the picture of a shared layout for that type.
 * highlightText colours a key phrase inside a row's text. spanIcon replaces a marker inside a
 * row's text with a bitmap icon. The instance is retained across configuration changes, and
 * onDestroy clears the DeviceUtils text line cache.
 */
package com.lge.media.musicflow.setup.soundbar;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.MultiroomDialogFragment;

public class GuideDialogFragment extends MultiroomDialogFragment {
    /**
     * Selects which guide createDialog builds; only 0 and 1 have content.
     */
    private int guideType = 0;

    public static GuideDialogFragment newInstance(int type) {
        GuideDialogFragment fragment = new GuideDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("guide_type", type);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Puts an ImageSpan of ic_wiz_function over the first occurrence of the setup_function_icon
     * string in rawText, so that marker text is drawn as the icon. rawText must contain the
     * marker: otherwise indexOf returns -1 and setSpan rejects the negative start. For example, a
     * 3-character marker found at index 10 is covered by the span 10..13.
     */
    private CharSequence spanIcon(Resources resources, String rawText) {
        String icon = resources.getString(R.string.setup_function_icon);
        SpannableStringBuilder spannableText = new SpannableStringBuilder(rawText);

        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_wiz_function);
        spannableText.setSpan(new ImageSpan(mActivityReference.get(), bitmap),
                rawText.indexOf(icon), rawText.indexOf(icon) + icon.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableText;
    }

    /**
     * Colours the first occurrence of the highlight string inside the full string with setup_step.
     * If the highlight is missing, indexOf gives -1 and setSpan throws. For example, a 5-character
     * highlight at index 4 gets the span 4..9; later repeats stay uncoloured.
     */
    @SuppressWarnings("all")
    protected CharSequence highlightText(int fullTextResId, int highlightResId) {
        String fullText = getString(fullTextResId);
        String highlightText = getString(highlightResId);

        SpannableStringBuilder spannable = new SpannableStringBuilder(fullText);
        spannable.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(getContext(), R.color.setup_step)),
                fullText.indexOf(highlightText),
                fullText.indexOf(highlightText) + highlightText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The custom title view replaces the dialog's standard title.
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.setup_help)));

        View contentView = inflater.inflate(R.layout.dialog_soundbar_connection_guide, null);
        // Any type other than 0 or 1 leaves the inflated layout unchanged apart from the title and
        // OK button.
        switch (guideType) {
            // optical
            case 0:
                if (contentView != null) {
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_1))
                            .setText(R.string.setup_sound_bar_help_for_optical_description_01);
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_2))
                            .setText(highlightText(R.string.setup_sound_bar_help_for_optical_description_02,
                                    R.string.setup_sound_bar_check_sound_bar));
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_3))
                            .setText(spanIcon(getResources(), getString(R.string.setup_sound_bar_help_for_optical_description_03)));
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_4))
                            .setText(R.string.setup_sound_bar_help_for_optical_description_04);
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_5))
                            .setText(highlightText(R.string.setup_sound_bar_help_for_optical_description_05,
                                    R.string.setup_sound_bar_check_tv));
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_6))
                            .setText(R.string.setup_sound_bar_help_for_optical_description_06);

                    ((ImageView) contentView.findViewById(R.id.soundbar_help_image))
                            .setImageResource(R.drawable.wiz_info_soundbar_optical);
                }
                break;
            // HDMI
            case 1:
                if (contentView != null) {
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_1))
                            .setText(R.string.setup_sound_bar_help_for_hdmi_description_01);
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_2))
                            .setText(highlightText(R.string.setup_sound_bar_help_for_hdmi_description_02,
                                    R.string.setup_sound_bar_check_sound_bar));
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_3))
                            .setText(R.string.setup_sound_bar_help_for_hdmi_description_03);
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_4))
                            .setText(R.string.setup_sound_bar_help_for_hdmi_description_04);
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_5))
                            .setText(highlightText(R.string.setup_sound_bar_help_for_hdmi_description_05,
                                    R.string.setup_sound_bar_check_tv));
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_6))
                            .setText(R.string.setup_sound_bar_help_for_hdmi_description_06);
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_7))
                            .setText(highlightText(R.string.setup_sound_bar_help_for_hdmi_description_07,
                                    R.string.setup_sound_bar_check_check_connection_between_TV_and_sound_bar));
                    ((TextView) contentView.findViewById(R.id.soundbar_setup_guide_8))
                            .setText(R.string.setup_sound_bar_help_for_hdmi_description_08);

                    ((ImageView) contentView.findViewById(R.id.soundbar_help_image))
                            .setImageResource(R.drawable.wiz_info_soundbar_hdmi);
                }
                break;
        }
        // OK simply dismisses the dialog; it changes no setup state.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, guideType survives rotation without being read from the
        // arguments again.
        setRetainInstance(true);
        // getInt returns 0 when the key is absent, so a missing type would show the optical guide.
        this.guideType = getArguments().getInt("guide_type");
    }

    @Override
    public void onDestroy() {
        // The shared text line cache is cleared before the base class tears down.
        DeviceUtils.clearTextLineCache();
        super.onDestroy();
    }
}
