/*
 * Shows a bass and treble dialog for the speaker that the route service currently points at, and
 * keeps its two seek bars in step with that speaker's equalizer values. On resume it asks the
 * current socket address for equalizer info. Replies arrive through updateData or the registered
 * message callback; both move to the UI thread, store the raw bass and treble levels and redraw
 * the bars. Releasing a bar sends that band's new level. OK, Cancel or a cancel gesture send a
 * final set request, switch to CHECK mode so the next acknowledgement closes the dialog, and
 * report to the target fragment.
 */
package com.lge.media.musicflow.playback.equalizer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playback.CustomSeekBar;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.DefaultResponse;
import com.lge.media.musicflow.route.model.EqualizerInfoRequest;
import com.lge.media.musicflow.route.model.EqualizerInfoResponse;
import com.lge.media.musicflow.route.model.EqualizerSetRequest;
import com.lge.media.musicflow.route.model.FunctionInfoResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.speaker.SourceType;

import java.net.InetSocketAddress;

public class EqualizerToneDialog extends MultiroomDialogFragment implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private CustomSeekBar bassBar = null;
    private TextView bassValue = null;
    private CustomSeekBar trebleBar = null;
    private TextView trebleValue = null;
    /**
     * Levels are kept as raw seek bar progress, and this offset turns them into the shown value:
     * progress 0 reads -5, progress 5 reads 0.
     */
    private int levelOffset = -5;
    /**
     * Raw progress, so the starting 5 displays as 0 until the speaker reports its own values.
     */
    private int bassLevel = 5;
    private int trebleLevel = 5;
    /**
     * Set in onResume. While it is null, the touch, button and cancel handlers send nothing.
     */
    private InetSocketAddress routeAddress = null;
    /**
     * Captured in onClick so that a later acknowledgement can dismiss it. It stays null when the
     * dialog was only cancelled.
     */
    private DialogInterface dialog = null;
    /**
     * 1 after OK, 0 after Cancel or a cancel gesture. It is sent as the value of the final set
     * request, and handleState and updateData test it.
     */
    private int result = 0;
    /**
     * First argument of the final EqualizerSetRequest; the band constants below take that slot for
     * per-band level changes.
     */
    private final int eqSetRequestType = 4;
    private final int flagNone = 0;
    private final int bassIndex = 1;
    private final int trebleIndex = 2;
    /**
     * Used when a released bar's id matches neither bar.
     */
    private final int defaultBand = 1;

    /**
     * EQ means an acknowledgement just resyncs the bars. CHECK means a final choice was sent, so
     * the next acknowledgement closes the dialog.
     */
    private enum Mode {EQ, BASS, TREBLE, BALANCE, CONFIRM, CHECK}

    private Mode mode = Mode.EQ;

    /**
     * Registered and removed as one array, so onCreate and onDestroy add and drop the same set.
     */
    private final static RouteMessageType[] ROUTE_MESSAGE_TYPES = new RouteMessageType[]{
            RouteMessageType.EQ_NOTI_CHG,
            RouteMessageType.FUNC_INFO,
            RouteMessageType.FUNC_INFO_REQ
    };
    /**
     * Can be called off the UI thread, so work is posted to the activity's UI thread, and only
     * while the activity reference still holds an activity.
     */
    private AsyncSocketManager.MessageCallback routeListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object message) {
            if (mActivityReference != null && mActivityReference.get() != null)
                mActivityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message instanceof EqualizerInfoResponse) {
                            EqualizerInfoResponse response = (EqualizerInfoResponse) message;
                            applyEqualizerInfo(response);
                        } else if (message instanceof FunctionInfoResponse) {
                            FunctionInfoResponse response = (FunctionInfoResponse) message;
                            // Reports from other speakers are ignored. If the selected speaker
                            // switches to the MIC source, the dialog closes even when state has
                            // already been saved.
                            if (address.equals(getSelectedRouteSocketAddress()) && SourceType.fromId(response.getFunction()) == SourceType.MIC)
                                dismissAllowingStateLoss();
                        }
                    }
                });
        }
    };


    public EqualizerToneDialog() {
    }

    /**
     * Centres the value label over the thumb. For example, thumb left edge 120 and label width 40
     * give a left margin of 140.
     */
    private int getThumbX(CustomSeekBar seekBar, View view) {
        return seekBar.getSeekBarThumb().getBounds().left
                + view.getWidth() / 2;
    }


    public static EqualizerToneDialog newInstance() {
        return new EqualizerToneDialog();
    }

    /**
     * Stores the raw values, then lets the current mode decide between redrawing the bars and
     * closing the dialog.
     */
    private void applyEqualizerInfo(EqualizerInfoResponse response) {
        trebleLevel = response.getTreble();
        bassLevel = response.getBass();
        handleState();
    }

    /**
     * In CHECK mode the captured dialog is dismissed for either result. When no dialog was
     * captured, nothing happens.
     */
    private void handleState() {
        if (mode == Mode.EQ) {
            syncSeekBars();
        } else if (mode == Mode.CHECK) {
            if (result == 1) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } else if (result == 0) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Must run before syncSeekBars, because the bar fields are null until these lookups. The
     * accessibility text is built when requested, from the current progress with the offset
     * applied; -5 and 5 go to the format string as the bounds.
     */
    public void initViews(View view) {
        bassBar = (CustomSeekBar) view.findViewById(R.id.bass_custom_progressbar);
        trebleBar = (CustomSeekBar) view.findViewById(R.id.treble_custom_progressbar);
        bassValue = (TextView) view.findViewById(R.id.bass_value);
        trebleValue = (TextView) view.findViewById(R.id.treble_value);
        bassBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(
                        getString(R.string.label_bass_sound_effect
                                , bassBar.getProgress() + levelOffset
                                , -5, 5));
            }
        });
        trebleBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(
                        getString(R.string.label_treble_sound_effect,
                                trebleBar.getProgress() + levelOffset,
                                -5, 5));
            }
        });
        bassBar.setOnSeekBarChangeListener(this);
        trebleBar.setOnSeekBarChangeListener(this);
        // Shows the default levels, so both labels read 0 before the speaker replies.
        syncSeekBars();
    }

    /**
     * setProgress triggers onProgressChanged, which moves and relabels the value text, so a redraw
     * needs only this call.
     */
    public void syncSeekBars() {
        bassBar.setProgress(bassLevel);
        trebleBar.setProgress(trebleLevel);
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        // Views are wired only if inflation returned a view.
        View contents = getActivity().getLayoutInflater().inflate(R.layout.dialog_external_equalizer_test_tone, null);
        if (contents != null) {
            initViews(contents);
        }
        // Both buttons share one listener, and onClick tells them apart by the which argument.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setView(contents);
        return contents;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside touch counts as a decline: result 0 is sent, and the target
        // fragment is told. A target fragment must have been set, since it is called directly.
        if (routeAddress != null) {
            result = 0;
            mode = Mode.CHECK;
            mCurrentRequest = new EqualizerSetRequest(eqSetRequestType, result);
            writeToSocket(routeAddress);
            getTargetFragment().onActivityResult(getTargetRequestCode(), 132, null);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (routeAddress != null) {
            this.dialog = dialog;
            // Set before the request is written, so the acknowledgement is handled as a final
            // choice.
            mode = Mode.CHECK;
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    result = 0;
                    mCurrentRequest = new EqualizerSetRequest(eqSetRequestType, result);
                    writeToSocket(routeAddress);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    result = 1;
                    mCurrentRequest = new EqualizerSetRequest(eqSetRequestType, result);
                    writeToSocket(routeAddress);
                    break;
                default:
                    break;
            }
            // Reported for any button, but only while a speaker address is known.
            getTargetFragment().onActivityResult(getTargetRequestCode(), 132, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is kept across configuration changes, so the levels and address survive,
        // and the callback is registered once per onCreate and onDestroy pair.
        setRetainInstance(true);
        AsyncSocketManager.getInstance().addMessageCallbacks(ROUTE_MESSAGE_TYPES, routeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AsyncSocketManager.getInstance().removeMessageCallbacks(ROUTE_MESSAGE_TYPES, routeListener);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LinearLayout.LayoutParams lp;
        // Runs for both user and programmatic changes, since fromUser is not checked. Example:
        // progress 7 shows "2".
        String value = String.valueOf(progress + levelOffset);
        switch (seekBar.getId()) {
            case R.id.bass_custom_progressbar:
                lp = (LinearLayout.LayoutParams) bassValue.getLayoutParams();
                // The thumb bounds already reflect the new progress here, so the label follows the
                // thumb while dragging.
                lp.leftMargin = getThumbX((CustomSeekBar) seekBar, bassValue);
                bassValue.setLayoutParams(lp);
                bassValue.setText(value);
                break;
            case R.id.treble_custom_progressbar:
                lp = (LinearLayout.LayoutParams) trebleValue.getLayoutParams();
                lp.leftMargin = getThumbX((CustomSeekBar) seekBar, trebleValue);
                trebleValue.setLayoutParams(lp);
                trebleValue.setText(value);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The address is read again on every resume, so the request goes to whichever speaker is
        // current now.
        MediaRouteService service = MediaBaseActivity.getMediaRouteService();
        if (service != null) {
            routeAddress = service.getCurrentSocketAddress();
            if (routeAddress != null) {
                mCurrentRequest = new EqualizerInfoRequest();
                writeToSocket(routeAddress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A level is sent only on release, not on every drag step. The raw progress is sent, not
        // the offset value.
        if (routeAddress != null) {
            int settingBand = defaultBand;
            switch (seekBar.getId()) {
                case R.id.bass_custom_progressbar:
                    settingBand = bassIndex;
                    bassLevel = seekBar.getProgress();
                    break;
                case R.id.treble_custom_progressbar:
                    settingBand = trebleIndex;
                    trebleLevel = seekBar.getProgress();
                    break;
            }
            // Returns to EQ so that the acknowledgement of this change resyncs the bars instead of
            // closing the dialog.
            mode = Mode.EQ;
            mCurrentRequest = new EqualizerSetRequest(settingBand, seekBar.getProgress());
            writeToSocket(routeAddress);
        }
    }

    @Override
    public void updateData(final MultiroomResponse<?> response, final InetSocketAddress sender) {
        if (mActivityReference != null && mActivityReference.get() != null)
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response instanceof EqualizerInfoResponse) {
                        EqualizerInfoResponse factor = (EqualizerInfoResponse) response;
                        applyEqualizerInfo(factor);
                    } else if (response instanceof DefaultResponse) {
                        if (mode == Mode.CHECK) {
                            if (result == 1) {
                                if (dialog != null)
                                    dialog.dismiss();
                            } else if (result == 0) {
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        } else {
                            handleState();
                        }
                    }
                }
            });
    }
}
