/*
 * Shows a seek bar for the rear speaker level of one speaker, sends each value the user settles on
 * to that speaker, and reports the chosen level back to the target fragment when OK is pressed.
 * Progress runs from 0 to the given max while the labels add offset, so the device value and the
 * shown value differ by offset. The fields are filled in onCreate from the arguments or from saved
 * state and written back in onSaveInstanceState, and updateData overwrites level when the speaker
 * confirms a change.
 */
package com.lge.media.musicflow.settings.speaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.RearSpeakerLevelSetRequest;
import com.lge.media.musicflow.route.model.RearSpeakerLevelSetResponse;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;

public class RearSpeakerLevelDialog extends MultiroomDialogFragment {

    private int level = 0;
    private int menuRes = 0;
    private String modelName = null;
    private InetSocketAddress address = null;

    private int maxValue = 0;
    private int offset = 0;

    /**
     * maxValue becomes the seek bar's max and offset is added to every shown number; for max 12
     * and offset -6, progress 0 reads -6 and progress 6 reads 0.
     */
    public static RearSpeakerLevelDialog newInstance(int menuRes, int level, InetSocketAddress address, String modelName, int maxValue, int offset) {
        RearSpeakerLevelDialog frag = new RearSpeakerLevelDialog();
        Bundle args = new Bundle();
        args.putSerializable("address", address);
        args.putInt("menu", menuRes);
        args.putInt("value", level);
        args.putString("model_name", modelName);
        args.putInt("max", maxValue);
        args.putInt("offset", offset);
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
            seekBar.setMax(maxValue);
            // The lower label shows offset and the progress label shows level plus offset, e.g.
            // level 3 with offset -6 reads -3; the upper label is fixed at 6 rather than derived
            // from maxValue.
            zeroValueView.setText(String.valueOf(offset));
            maxValueView.setText(String.valueOf(6));
            progressValueView.setText(String.valueOf(level + offset));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressValueView.setText(String.valueOf(progress + offset));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only releasing the thumb stores level and sends it; during a drag only the
                    // label follows in onProgressChanged. mCurrentRequest is set before
                    // writeToSocket is called with the speaker address, and nothing is sent when
                    // no address was given.
                    level = seekBar.getProgress();
                    progressValueView.setText(String.valueOf(level + offset));
                    if (address == null) return;
                    mCurrentRequest = new RearSpeakerLevelSetRequest(level);
                    writeToSocket(address);
                }
            });
        }
        // OK returns the raw progress value, without offset, to the target fragment under result
        // code 134, along with the menu title text.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("rear_speaker_level_setting_dialog_request", level);
                intent.putExtra("menu", getResources().getString(menuRes));
                getTargetFragment().onActivityResult(getTargetRequestCode(), 134, intent);
                dialog.dismiss();
            }
        });

        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle;
        // Saved state, when present, wins over the arguments, so a level the user already sent
        // survives recreation; both bundles use the same keys, which lets offset be read from
        // whichever one was chosen.
        if (savedInstanceState == null) {
            modelName = getArguments().getString("model_name");
            menuRes = getArguments().getInt("menu");
            level = getArguments().getInt("value");
            address = (InetSocketAddress) getArguments().getSerializable("address");
            maxValue = getArguments().getInt("max");
            bundle = getArguments();
        } else {
            modelName = savedInstanceState.getString("model_name");
            menuRes = savedInstanceState.getInt("menu");
            level = savedInstanceState.getInt("value");
            address = (InetSocketAddress) savedInstanceState.getSerializable("address");
            maxValue = savedInstanceState.getInt("max");
            bundle = savedInstanceState;
        }
        offset = bundle.getInt("offset");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("model_name", modelName);
        outState.putInt("menu", menuRes);
        outState.putInt("value", level);
        outState.putSerializable("address", address);
        outState.putInt("max", maxValue);
        outState.putInt("offset", offset);
    }

    @Override
    public void updateData(final MultiroomResponse<?> response, InetSocketAddress address) {
        if (mActivityReference == null || mActivityReference.get() == null) return;

        // The update is posted to the activity's UI thread and skipped when there is no activity
        // reference.
        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response instanceof RearSpeakerLevelSetResponse) {
                    RearSpeakerLevelSetResponse msg = (RearSpeakerLevelSetResponse) response;
                    // A failed response leaves level alone; a good one replaces it with the
                    // speaker's value, which OK then reports, though the seek bar and labels are
                    // not moved.
                    if (!msg.isResultOk()) return;
                    level = msg.getRearSpeakerLevel();
                }
            }
        });
    }
}
