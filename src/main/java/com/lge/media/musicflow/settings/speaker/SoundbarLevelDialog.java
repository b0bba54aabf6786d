/*
 * Shows one seek bar dialog that edits either the AV sync delay or the woofer level of a speaker,
 * chosen by comparing the title string of menuRes with the av_sync and woofer_level strings.
 * onCreate fixes the woofer range from the speaker-reported max and offset, or from a per-model
 * default. createDialog then builds labels, listeners and an accessibility description from that
 * range, and each confirmed change is sent to the speaker as an AVSyncSetRequest or a
 * WooferLevelSetRequest. updateData keeps level in step with accepted responses, and the OK button
 * hands level back to the target fragment.
 */
package com.lge.media.musicflow.settings.speaker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.model.AVSyncSetRequest;
import com.lge.media.musicflow.route.model.AVSyncSetResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.WooferLevelSetRequest;
import com.lge.media.musicflow.route.model.WooferLevelSetResponse;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;

public class SoundbarLevelDialog extends MultiroomDialogFragment {

    private int level = 0;
    private int menuRes = 0;
    private String modelName = null;
    private InetSocketAddress address = null;
    /**
     * These defaults match the LAS650M woofer range; onCreate overwrites both on every path before
     * the view is built.
     */
    private int seekMax = 46;
    private int zeroOffset = 40;

    /**
     * This is the woofer range as given by newWooferInstance; both values stay 0 when the dialog
     * comes from newInstance.
     */
    private int wooferMax = 0;
    private int wooferOffset = 0;

    /**
     * Used for AV sync, and for woofer levels without a reported range, in which case the woofer
     * range falls back to the model default.
     */
    public static SoundbarLevelDialog newInstance(int menuRes, int level, InetSocketAddress address, String modelName) {
        SoundbarLevelDialog frag = new SoundbarLevelDialog();
        Bundle args = new Bundle();
        args.putSerializable("address", address);
        args.putInt("menu", menuRes);
        args.putInt("value", level);
        args.putString("model_name", modelName);
        frag.setArguments(args);
        return frag;
    }

    public static SoundbarLevelDialog newWooferInstance(int menuRes, int level, InetSocketAddress address, String modelName, int wooferMax, int wooferOffset) {
        SoundbarLevelDialog frag = new SoundbarLevelDialog();
        Bundle args = new Bundle();
        args.putSerializable("address", address);
        args.putInt("menu", menuRes);
        args.putInt("value", level);
        args.putString("model_name", modelName);
        args.putInt("woofer_max", wooferMax);
        args.putInt("woofer_offset", wooferOffset);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getResources().getString(menuRes)));

        View dialogView = inflater.inflate(R.layout.dialog_soundbar_setting, null);
        if (dialogView != null) {
            final TextView progressValueView = (TextView) dialogView.findViewById(R.id.progress_value);
            final TextView zeroValueView = (TextView) dialogView.findViewById(R.id.zero_value);
            final TextView maxValueView = (TextView) dialogView.findViewById(R.id.max_value);
            final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.progress_bar);

            seekBar.setProgress(level);

            // AV sync progress counts 10 ms steps: max 30 gives 0 to 300 ms, and progress 12 reads
            // 120ms. Woofer progress is shifted by zeroOffset: with 40 and max 46, progress 0
            // reads -40, 40 reads 0 and 46 reads 6. Any other title sets neither the labels nor
            // the max.
            if (getResources().getString(R.string.av_sync).equals(getResources().getString(menuRes))) {
                zeroValueView.setText(String.valueOf(0) + "ms");
                maxValueView.setText(String.valueOf(300) + "ms");
                progressValueView.setText(String.valueOf(level * 10) + "ms");
                seekBar.setMax(30);
            } else if (getResources().getString(R.string.woofer_level).equals(getResources().getString(menuRes))) {
                zeroValueView.setText(String.valueOf(-zeroOffset));
                maxValueView.setText(String.valueOf(6));
                progressValueView.setText(String.valueOf(level - zeroOffset));
                seekBar.setMax(seekMax);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Adjustments made through accessibility actions don't start or stop touch
                    // tracking. So while an accessibility service is on, each progress change is
                    // stored and sent right away instead of waiting for the thumb to be released.
                    AccessibilityManager accessibility = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
                    if (accessibility != null && accessibility.isEnabled()) {
                        level = seekBar.getProgress();
                        if (getResources().getString(R.string.av_sync).equals(getResources().getString(menuRes))) {
                            if (address == null) return;
                            mCurrentRequest = new AVSyncSetRequest(level);
                        } else if (getResources().getString(R.string.woofer_level).equals(getResources().getString(menuRes))) {
                            if (address == null) return;
                            mCurrentRequest = new WooferLevelSetRequest(level);
                        } else {
                            return;
                        }
                        writeToSocket(address);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Under touch, level and the label change only when the thumb is released, and
                    // that single value is sent; a null address still updates the label but sends
                    // nothing.
                    level = seekBar.getProgress();
                    if (getResources().getString(R.string.av_sync).equals(getResources().getString(menuRes))) {
                        progressValueView.setText(String.valueOf(level * 10) + "ms");
                        if (address == null) return;
                        mCurrentRequest = new AVSyncSetRequest(level);
                    } else if (getResources().getString(R.string.woofer_level).equals(getResources().getString(menuRes))) {
                        progressValueView.setText(String.valueOf(level - zeroOffset));
                        if (address == null) return;
                        mCurrentRequest = new WooferLevelSetRequest(level);
                    } else {
                        return;
                    }
                    writeToSocket(address);
                }
            });

            // Screen readers get one description built from the same numbers the labels show. For
            // AV sync that is e.g. 120, 0 and 300; for the woofer it is progress minus zeroOffset,
            // -zeroOffset and 6. Other titles keep the default node info.
            seekBar.setAccessibilityDelegate(new View.AccessibilityDelegate(){
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    String contentDescription = null;
                    if (getResources().getString(R.string.av_sync).equals(getResources().getString(menuRes))) {
                        contentDescription = getString(R.string.label_avsync, seekBar.getProgress() * 10, 0, 300);
                    } else if (getResources().getString(R.string.woofer_level).equals(getResources().getString(menuRes))) {
                        contentDescription = getString(R.string.label_wooferlevel, seekBar.getProgress() - zeroOffset, -zeroOffset, 6);
                    } else {
                        return;
                    }
                    info.setContentDescription(contentDescription);
                }
            });
            // The three value labels are passed to DeviceUtils.setHidden, while the seek bar
            // description above carries their numbers.
            DeviceUtils.setHidden(progressValueView);
            DeviceUtils.setHidden(zeroValueView);
            DeviceUtils.setHidden(maxValueView);

        }
        // OK returns the raw progress under result code 116 with the menu title text; for AV sync
        // that is the step count rather than milliseconds, and for the woofer it is the unshifted
        // level.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("progress_setting_dialog_request", level);
                intent.putExtra("menu", getResources().getString(menuRes));
                getTargetFragment().onActivityResult(getTargetRequestCode(), 116, intent);
                dialog.dismiss();
            }
        });

        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle;
        // Saved state wins over the arguments; both use the same keys, so woofer_offset is read
        // from whichever bundle was picked.
        if (savedInstanceState == null) {
            modelName = getArguments().getString("model_name");
            menuRes = getArguments().getInt("menu");
            level = getArguments().getInt("value");
            address = (InetSocketAddress) getArguments().getSerializable("address");
            wooferMax = getArguments().getInt("woofer_max");
            bundle = getArguments();
        } else {
            modelName = savedInstanceState.getString("model_name");
            menuRes = savedInstanceState.getInt("menu");
            level = savedInstanceState.getInt("value");
            address = (InetSocketAddress) savedInstanceState.getSerializable("address");
            wooferMax = savedInstanceState.getInt("woofer_max");
            bundle = savedInstanceState;
        }
        wooferOffset = bundle.getInt("woofer_offset");

        // The woofer range reported by the speaker wins; otherwise a per-model default is used
        if (wooferMax != 0 && wooferOffset != 0) {
            // A reported offset of -9 with max 15 gives zeroOffset 9, so the labels run from -9 to
            // 6; a reported max with offset 0 still falls to the model default because both values
            // must be non-zero.
            seekMax = wooferMax;
            zeroOffset = -wooferOffset;
        } else if (ProductModel.LAS650M.name().equalsIgnoreCase(modelName)) {
            seekMax = 46;
            zeroOffset = 40;
        } else {
            // Models other than LAS650M use 26 steps shifted by 20, a range of -20 to 6.
            seekMax = 26;
            zeroOffset = 20;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("model_name", modelName);
        outState.putInt("menu", menuRes);
        outState.putInt("value", level);
        outState.putSerializable("address", address);
        outState.putInt("woofer_max", wooferMax);
        outState.putInt("woofer_offset", wooferOffset);
    }

    @Override
    public void updateData(final MultiroomResponse<?> response, InetSocketAddress address) {
        if (mActivityReference == null || mActivityReference.get() == null) return;

        // On the UI thread, an accepted AV sync or woofer response replaces level with the
        // speaker's value, which OK then returns. Failed results and other response types leave it
        // alone, and the seek bar isn't moved.
        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response instanceof AVSyncSetResponse) {
                    AVSyncSetResponse msg = (AVSyncSetResponse) response;
                    if (!msg.isResultOk()) return;
                    level = msg.getAVSync();
                } else if (response instanceof WooferLevelSetResponse) {
                    WooferLevelSetResponse msg = (WooferLevelSetResponse) response;
                    if (!msg.isResultOk()) return;
                    level = msg.getWooferLevel();
                }
            }
        });
    }
}
