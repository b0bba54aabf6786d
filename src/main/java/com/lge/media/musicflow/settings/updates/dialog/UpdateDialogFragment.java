/*
 * Runs a firmware update over a list of speakers and shows its progress in a dialog. onCreate
 * sends an update-start request to each speaker, subscribes to update messages and disconnect
 * events, and holds a partial wake lock until onDestroy. Replies arrive through listeners and are
 * handed to the UI thread, where they set each speaker's integer state and redraw the list through
 * the adapter. A dialog-level UpdateState moves from DOWNLOADING to UPDATING, then to UPDATED or
 * FAIL, and the OK and cancel buttons act only in the states that allow them.
 */
package com.lge.media.musicflow.settings.updates.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playback.PlaybackService;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.UpdateCompleteResponse;
import com.lge.media.musicflow.route.model.UpdateDownResultResponse;
import com.lge.media.musicflow.route.model.UpdatePercentageResponse;
import com.lge.media.musicflow.route.model.UpdateStartRequest;
import com.lge.media.musicflow.route.model.UpdateStartResponse;
import com.lge.media.musicflow.settings.updates.dialog.UpdateSettingFragment.SpeakerUpdateInfo;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.ListIterator;

public class UpdateDialogFragment extends MultiroomDialogFragment {
    /**
     * Filled in onCreate from the fragment arguments; it is also the adapter's backing list, so
     * removals in the disconnect handler show up after notifyDataSetChanged.
     */
    private ArrayList<SpeakerUpdateInfo> speakers = new ArrayList();
    private ArrayAdapter<SpeakerUpdateInfo> adapter = null;
    private ListView listView = null;
    /**
     * Starts as DOWNLOADING, the only state in which the cancel button does anything.
     */
    private UpdateState state = UpdateState.DOWNLOADING;
    private Button positiveButton = null;
    private Button negativeButton = null;
    private TextView statusText = null;
    /**
     * onStart can run more than once, so the buttons are looked up and given their initial enabled
     * flags only the first time; otherwise a restart mid-update would re-enable cancel.
     */
    private boolean buttonsInitialized = false;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * The same array is passed to register in onCreate and to unregister in onDestroy, so both
     * calls cover the same message types.
     */
    private static final RouteMessageType[] updateMessageTypes = new RouteMessageType[]{RouteMessageType.UPDATE_START, RouteMessageType.UPDATE_DOWN_RESULT, RouteMessageType.UPDATE_START_WRITE, RouteMessageType.UPDATE_COMPLETE, RouteMessageType.UPDATE_RESULT, RouteMessageType.UPDATE_PROGRESS, RouteMessageType.UPDATE_START_REBOOT};
    private AsyncSocketManager.MessageCallback messageListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object message) {
            // If the activity reference is missing or cleared, the message is dropped rather than
            // handled off the UI thread.
            if (UpdateDialogFragment.this.mActivityReference != null && UpdateDialogFragment.this.mActivityReference.get() != null) {
                UpdateDialogFragment.this.mActivityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // i holds the speaker state to apply, defaulting to 5 (failed); in the
                        // completion branch it is reused to hold a string resource id.
                        int i = 5;
                        if (message instanceof UpdateStartResponse) {
                            // An accepted start puts the speaker in state 1 and the status line on
                            // downloading; a rejected one marks it failed, which may flip the
                            // whole dialog to FAIL in setSpeakerState.
                            if (((UpdateStartResponse) message).isResultOk()) {
                                UpdateDialogFragment.this.statusText.setText(R.string.downloading);
                                UpdateDialogFragment.this.setSpeakerState(address, 1);
                                return;
                            }
                            UpdateDialogFragment.this.setSpeakerState(address, 5);
                        } else if (message instanceof UpdatePercentageResponse) {
                            UpdatePercentageResponse percentageResponse = (UpdatePercentageResponse) message;
                            for (SpeakerUpdateInfo speaker : UpdateDialogFragment.this.speakers) {
                                // Matches only on the IP address and ignores the port, unlike
                                // setSpeakerState, which compares the whole socket address. The
                                // percentage is kept in retryCount, which getView feeds to the
                                // progress bar while a speaker is in state 1 or 2.
                                if (speaker.speakerAddress.getAddress().equals(address.getAddress())) {
                                    speaker.retryCount = percentageResponse.getUpdatePercentage();
                                    UpdateDialogFragment.this.adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } else if (message instanceof UpdateDownResultResponse) {
                            UpdateDownResultResponse downResultResponse = (UpdateDownResultResponse) message;
                            // Any one speaker reporting a good download moves the whole dialog to
                            // UPDATING and disables both buttons; that speaker gets state 3, while
                            // a failed result leaves i at 5.
                            if (downResultResponse.getResult()) {
                                UpdateDialogFragment.this.statusText.setText(R.string.updating);
                                UpdateDialogFragment.this.positiveButton.setEnabled(false);
                                UpdateDialogFragment.this.negativeButton.setEnabled(false);
                                UpdateDialogFragment.this.state = UpdateState.UPDATING;
                                i = 3;
                            }
                            UpdateDialogFragment.this.setSpeakerState(address, i);
                        } else if (message instanceof UpdateCompleteResponse) {
                            int countCompletion = 0;
                            int countFail = 0;
                            // The speaker is marked completed before counting, so it is already
                            // included in countCompletion.
                            UpdateDialogFragment.this.setSpeakerState(address, 4);
                            for (SpeakerUpdateInfo updateInfo : UpdateDialogFragment.this.speakers) {
                                if (updateInfo.updateState == 4) {
                                    countCompletion++;
                                } else if (updateInfo.updateState == 5) {
                                    countFail++;
                                }
                            }
                            // Finished only when every listed speaker is in state 4 or 5. Example:
                            // three speakers, two completed and one failed gives 2 + 1 == 3, so
                            // the dialog becomes UPDATED with the update_failed text because
                            // countFail is 1; if any speaker is still at 1 to 3, nothing changes.
                            if (countCompletion + countFail == UpdateDialogFragment.this.speakers.size()) {
                                UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                                UpdateDialogFragment.this.positiveButton.setEnabled(true);
                                UpdateDialogFragment.this.state = UpdateState.UPDATED;
                                TextView statusView = UpdateDialogFragment.this.statusText;
                                if (countFail <= 0) {
                                    i = R.string.updated;
                                } else {
                                    i = R.string.update_failed;
                                }
                                statusView.setText(i);
                                UpdateDialogFragment.this.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }
    };
    private AsyncSocketManager.DisconnectListener disconnectListener = new AsyncSocketManager.DisconnectListener() {
        @Override
        public void onDisconnected(final InetSocketAddress address) {
            // Disconnects are ignored once the shared flag is cleared, so speakers dropping off
            // after the update has ended do not touch the list.
            if (UpdateVersionCheckAPI.isSpeakerBeingUpdated) {
                // Posted to the main looper so that the list is changed on the same thread the
                // adapter reads it from.
                new Handler(UpdateDialogFragment.this.mActivityReference.get().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ListIterator<SpeakerUpdateInfo> iterator = UpdateDialogFragment.this.speakers.listIterator();
                        while (iterator.hasNext()) {
                            SpeakerUpdateInfo speaker = iterator.next();
                            // A disconnected speaker is removed unless it already completed;
                            // completed ones stay so they still count toward the finished check
                            // below.
                            if (address.equals(speaker.speakerAddress) && speaker.updateState != 4) {
                                iterator.remove();
                            }
                        }
                        int statusRes;
                        // When every speaker is gone, the update is reported as failed, result
                        // code 111 goes to the target fragment and the dialog closes; this is
                        // skipped if the activity is finishing.
                        if (UpdateDialogFragment.this.speakers.size() == 0) {
                            if (!(UpdateDialogFragment.this.mActivityReference == null || UpdateDialogFragment.this.mActivityReference.get() == null || UpdateDialogFragment.this.mActivityReference.get().isFinishing())) {
                                UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                                Toast.makeText(UpdateDialogFragment.this.getActivity().getApplicationContext(), R.string.update_failed, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                UpdateDialogFragment.this.getTargetFragment().onActivityResult(UpdateDialogFragment.this.getTargetRequestCode(), 111, intent);
                                UpdateDialogFragment.this.dismissAllowingStateLoss();
                            }
                        } else {
                            int countCompletion = 0;
                            int countFail = 0;
                            for (SpeakerUpdateInfo updateInfo : UpdateDialogFragment.this.speakers) {
                                if (updateInfo.updateState == 4) {
                                    countCompletion++;
                                } else if (updateInfo.updateState == 5) {
                                    countFail++;
                                }
                            }
                            // Same finished test as the completion message, but over the reduced
                            // list. Example: two speakers, one completed and the other disconnects
                            // mid-update; the list shrinks to 1, 1 + 0 == 1, so the dialog becomes
                            // UPDATED with the updated text.
                            if (countCompletion + countFail == UpdateDialogFragment.this.speakers.size()) {
                                UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                                UpdateDialogFragment.this.positiveButton.setEnabled(true);
                                UpdateDialogFragment.this.state = UpdateState.UPDATED;
                                TextView statusView = UpdateDialogFragment.this.statusText;
                                if (countFail > 0) {
                                    statusRes = R.string.update_failed;
                                } else {
                                    statusRes = R.string.updated;
                                }
                                statusView.setText(statusRes);
                            }
                            UpdateDialogFragment.this.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };

    /**
     * FAIL is set only by setSpeakerState, when every speaker has failed; UPDATED is set only by
     * the finished checks.
     */
    private enum UpdateState {
        DOWNLOADING,
        UPDATING,
        UPDATED,
        FAIL
    }

    /**
     * The list travels as a serializable argument under the key that onCreate reads back.
     */
    public static UpdateDialogFragment newInstance(ArrayList<SpeakerUpdateInfo> speakerInfos) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("update_speaker_list", speakerInfos);
        fragment.setArguments(args);
        return fragment;
    }

    // Speaker states: 1 and 2 show download progress, 3 updating, 4 completed, 5 failed.
    private void setSpeakerState(InetSocketAddress address, int state) {
        // Only the first speaker whose full address matches is changed; an unknown address changes
        // nothing, but the fail count below still runs.
        for (SpeakerUpdateInfo speaker : this.speakers) {
            if (speaker.speakerAddress.equals(address)) {
                speaker.updateState = state;
                break;
            }
        }
        int countFail = 0;
        for (SpeakerUpdateInfo speaker : this.speakers) {
            if (speaker.updateState == 5) {
                countFail++;
            }
        }
        // When every speaker has failed, the update ends: the shared flag is cleared, cancel is
        // disabled and OK is enabled, although the OK handler acts only in UPDATED.
        if (countFail == this.speakers.size()) {
            UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
            this.positiveButton.setEnabled(true);
            this.negativeButton.setEnabled(false);
            this.state = UpdateState.FAIL;
            this.statusText.setText(R.string.update_failed);
        }
        this.adapter.notifyDataSetChanged();
    }

    private void createWakeLock() {
        // A partial wake lock keeps the CPU running with the screen off while the update runs.
        // Because it is not reference counted, a single release frees it however many times it was
        // acquired.
        this.wakeLock = ((PowerManager) this.mActivityReference.get().getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlaybackService.class.getName());
        this.wakeLock.setReferenceCounted(false);
    }

    protected void releaseWakeLock() {
        // The isHeld check makes a repeated release a no-op.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    protected void acquireWakeLock() {
        // The isHeld check makes a repeated acquire a no-op.
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.product_update)));
        View view = inflater.inflate(R.layout.dialog_update_list, null);
        if (view != null) {
            this.listView = (ListView) view.findViewById(android.R.id.list);
            // The adapter is built over the speakers list itself, so no copy has to be kept in
            // sync.
            this.adapter = new ArrayAdapter<SpeakerUpdateInfo>(getActivity(), R.layout.item_update_list, this.speakers) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Row views are recycled, so every field set below is reset for each bind.
                    if (convertView == null) {
                        convertView = ((LayoutInflater) UpdateDialogFragment.this.getActivity().getSystemService("layout_inflater")).inflate(R.layout.item_update_list, null);
                    }
                    TextView statusView = (TextView) convertView.findViewById(R.id.speaker_status);
                    // The status text is cleared on each bind and shown again only for failed
                    // rows, so a recycled failed row does not leave "fail" on another speaker.
                    statusView.setVisibility(View.GONE);
                    statusView.setText("");
                    ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.setting_progressbar);
                    // States 1 and 2 show the stored percentage, state 3 shows an indeterminate
                    // bar, and states 4 and 5 show an empty determinate bar.
                    if (UpdateDialogFragment.this.speakers.get(position).updateState == 1 || UpdateDialogFragment.this.speakers.get(position).updateState == 2) {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(UpdateDialogFragment.this.speakers.get(position).retryCount);
                    } else if (UpdateDialogFragment.this.speakers.get(position).updateState == 3) {
                        progressBar.setIndeterminate(true);
                    } else if (UpdateDialogFragment.this.speakers.get(position).updateState == 4) {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(0);
                    } else if (UpdateDialogFragment.this.speakers.get(position).updateState == 5) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(UpdateDialogFragment.this.getActivity().getResources().getText(R.string.fail));
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(0);
                    }
                    ((TextView) convertView.findViewById(R.id.speaker_title)).setText(UpdateDialogFragment.this.speakers.get(position).speakerName);
                    return convertView;
                }
            };
            this.listView.setAdapter(this.adapter);
            ((LinearLayout) view.findViewById(R.id.text_layout)).setVisibility(View.VISIBLE);
            // The header text doubles as the dialog-wide status line that the message and
            // disconnect handlers rewrite.
            this.statusText = (TextView) view.findViewById(R.id.setting_list_item_title);
            this.statusText.setText(R.string.downloading);
        }
        // OK does nothing until the dialog is UPDATED; it then shows a reboot toast, sends result
        // code 111 with an empty intent to the target fragment and closes.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (UpdateDialogFragment.this.state == UpdateState.UPDATED) {
                    Toast.makeText(UpdateDialogFragment.this.getActivity().getApplicationContext(), R.string.device_reboot, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    UpdateDialogFragment.this.getTargetFragment().onActivityResult(UpdateDialogFragment.this.getTargetRequestCode(), 111, intent);
                    UpdateDialogFragment.this.dismissAllowingStateLoss();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel works only while downloading. It sends UpdateStartRequest(false, false)
                // to each speaker, where onCreate sent (true, true), then clears the shared flag
                // and closes.
                if (UpdateDialogFragment.this.state == UpdateState.DOWNLOADING) {
                    for (SpeakerUpdateInfo speaker : UpdateDialogFragment.this.speakers) {
                        AsyncSocketManager.getInstance().send(speaker.speakerAddress, new UpdateStartRequest(false, false));
                    }
                    UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                    UpdateDialogFragment.this.dismissAllowingStateLoss();
                }
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set before any request goes out, so the disconnect handler is active from
        // the first send.
        UpdateVersionCheckAPI.isSpeakerBeingUpdated = true;
        // The listener is registered before the start requests are sent, so early replies are not
        // missed.
        registerSocketMessagesListener(updateMessageTypes, this.messageListener);
        // getArguments is expected to be non-null, as newInstance provides; a null list leaves
        // speakers empty and no requests are sent.
        if (getArguments().getSerializable("update_speaker_list") != null) {
            this.speakers.addAll((ArrayList) getArguments().getSerializable("update_speaker_list"));
        }
        for (SpeakerUpdateInfo speaker : this.speakers) {
            AsyncSocketManager.getInstance().send(speaker.speakerAddress, new UpdateStartRequest(true, true));
        }
        AsyncSocketManager.getInstance().addDisconnectListener(this.disconnectListener);
        // The wake lock is created and taken here and released in onDestroy, so it covers the
        // fragment's whole lifetime.
        createWakeLock();
        acquireWakeLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate so that no callback reaches this fragment after it
        // is destroyed.
        unregisterSocketMessagesListener(updateMessageTypes, this.messageListener);
        AsyncSocketManager.getInstance().removeDisconnectListener(this.disconnectListener);
        releaseWakeLock();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The AlertDialog buttons exist only once the dialog is shown, which is why they are
        // fetched here rather than in createDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Making the dialog non-cancelable stops the back key from closing it during the
            // update.
            dialog.setCancelable(false);
            if (!this.buttonsInitialized) {
                this.positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                this.positiveButton.setEnabled(false);
                this.negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                this.negativeButton.setEnabled(true);
                this.buttonsInitialized = true;
            }
        }
    }

    @Override
    protected void setCanceledTouch(Dialog dialog) {
        // Touches outside the dialog are also ignored, so only the OK and cancel handlers can
        // close it.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with commitAllowingStateLoss lets the dialog be added even after the activity
        // has saved its state, where a plain commit would throw.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}
