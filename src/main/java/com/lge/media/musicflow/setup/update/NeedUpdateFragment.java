/*
 * Lists speakers that need a firmware update and speakers already on the latest version. It lets
 * the user start updates one at a time or together, then follows each speaker through download,
 * write, completion or failure using socket messages. newInstance passes the two lists in, and
 * onCreate copies them into updateSpeakers and latestSpeakers. onCreate also registers the
 * response and disconnect listeners and holds a wake lock, all of which onDestroy undoes.
 * Responses change each SpeakerUpdateInfo.updateState and then call notifyDataSetChanged, and
 * drawing a row in state 4 moves that speaker to the latest list. The Next button is disabled
 * while selected updates run and re-enabled once they have finished, failed or left the list.
 */
package com.lge.media.musicflow.setup.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.playback.PlaybackService;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.AsyncSocketManager.DisconnectListener;
import com.lge.media.musicflow.route.AsyncSocketManager.MessageCallback;
import com.lge.media.musicflow.route.AsyncSocketManager.ResponseCallback;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.SystemVersionRequest;
import com.lge.media.musicflow.route.model.SystemVersionResponse;
import com.lge.media.musicflow.route.model.UpdateCompleteResponse;
import com.lge.media.musicflow.route.model.UpdateDownResultResponse;
import com.lge.media.musicflow.route.model.UpdatePercentageResponse;
import com.lge.media.musicflow.route.model.UpdateStartRequest;
import com.lge.media.musicflow.route.model.UpdateStartResponse;
import com.lge.media.musicflow.settings.updates.dialog.VersionInfoDialog;
import com.lge.media.musicflow.settings.updates.dialog.UpdateSettingFragment.SpeakerUpdateInfo;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.setup.googlecast.SetupGoogleCastActivity;
import com.lge.media.musicflow.setup.steps.dialog.UpdateInfoDialog;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.ListIterator;

public class NeedUpdateFragment extends SpeakerRouteFragment {

    /**
     * Message types that onCreate registers with responseListener; onDestroy must unregister the
     * same array with the same listener.
     */
    private static final RouteMessageType[] updateMessageTypes = {
            RouteMessageType.UPDATE_START,
            RouteMessageType.UPDATE_DOWN_RESULT,
            RouteMessageType.UPDATE_START_WRITE,
            RouteMessageType.UPDATE_COMPLETE,
            RouteMessageType.UPDATE_RESULT,
            RouteMessageType.UPDATE_PROGRESS,
            RouteMessageType.UPDATE_START_REBOOT,
            RouteMessageType.SYSTEM_VER_REQ
    };

    private ArrayAdapter updateListAdapter;
    private ArrayAdapter latestListAdapter;

    private LinearLayout updateLayout;
    private LinearLayout updateListLayout;
    private LinearLayout latestTextLayout;
    private LinearLayout totalUpdateLayout;
    private LinearLayout updateRulesLayout;
    private TextView updateRulesTitle;
    private TextView updateRulesSubtitle;
    private TextView updateListText;

    private ListView updateList;
    private ListView latestList;

    private Button nextButton;

    /**
     * Both lists back the two adapters directly, so any add or remove must be followed by
     * notifyDataSetChanged on the matching adapter before the list views next draw.
     */
    private ArrayList<SpeakerUpdateInfo> updateSpeakers = new ArrayList<>();
    private ArrayList<SpeakerUpdateInfo> latestSpeakers = new ArrayList<>();

    /**
     * Screen-wide phase, separate from the per-speaker int updateState. Responses and the
     * disconnect handler set it as speakers progress.
     */
    private UpdateState updateState = UpdateState.DOWNLOADING;

    /**
     * Socket messages arrive off the UI thread; each is replayed on the UI thread because every
     * branch touches views or the lists that back the adapters.
     */
    private MessageCallback responseListener = new MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object message) {
            // If the activity is already gone, the message is dropped rather than queued.
            if (null != mActivityReference && null != mActivityReference.get()) {
                mActivityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message instanceof UpdateStartResponse) {
                            UpdateStartResponse updateStartResponse = (UpdateStartResponse) message;
                            // isResultOk tells whether the speaker answered the request at all;
                            // getResult then tells whether it agreed to start. Only an answer that
                            // is not ok counts as a failure and shows the dialog.
                            if (updateStartResponse.isResultOk()) {
                                if (updateStartResponse.getResult()) {
                                    // Start updating (download firmware)
                                    setSpeakerStatus(address, 1);
                                } else {
                                    // Not started: back to the ready state
                                    for (SpeakerUpdateInfo speaker : updateSpeakers) {
                                        // Speakers are matched by socket address, and only the
                                        // first match is changed.
                                        if (speaker.speakerAddress.equals(address)) {
                                            speaker.selected = false;
                                            break;
                                        }
                                    }
                                    setSpeakerStatus(address, 0);
                                }
                            } else {
                                // Failed to start an update
                                setSpeakerStatus(address, 5);
                                // The failure dialog appears only when the address belongs to a
                                // listed speaker, so a late reply from a speaker already removed
                                // by a disconnect changes nothing visible.
                                for (SpeakerUpdateInfo speaker : updateSpeakers) {
                                    if (speaker.speakerAddress.equals(address)) {
                                        speaker.selected = false;
                                        showUpdateFailedDialog();
                                        break;
                                    }
                                }
                            }
                        } else if (message instanceof UpdatePercentageResponse) {
                            UpdatePercentageResponse updatePercentageResponse = (UpdatePercentageResponse) message;
                            // The download percentage is kept in the speaker's retryCount field,
                            // which showDownloadingState reads back as the progress value.
                            for (SpeakerUpdateInfo speaker : updateSpeakers) {
                                if (speaker.speakerAddress.equals(address)) {
                                    // Update percentage
                                    speaker.retryCount = updatePercentageResponse.getUpdatePercentage();
                                    updateListAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } else if (message instanceof UpdateDownResultResponse) {
                            UpdateDownResultResponse downloadResultResponse = (UpdateDownResultResponse) message;
                            if (downloadResultResponse.getResult()) {
                                // Firmware download is complete. Ready to update the device
                                updateState = UpdateState.UPDATING;
                                // State 3 makes the row show the indeterminate updating state with
                                // no percentage.
                                setSpeakerStatus(address, 3);
                            } else {
                                // Failed to download the firmware
                                setSpeakerStatus(address, 5);

                                for (SpeakerUpdateInfo speaker : updateSpeakers) {
                                    if (speaker.speakerAddress.equals(address)) {
                                        speaker.selected = false;
                                        showUpdateFailedDialog();
                                        break;
                                    }
                                }
                            }
                        } else if (message instanceof UpdateCompleteResponse) {
                            // Marking the speaker complete first lets the count below include it.
                            setSpeakerStatus(address, 4);
                            int completeCount = 0;
                            int failCount = 0;
                            int updatedCount = 0;
                            // completeCount counts state 4 whether or not the speaker is selected,
                            // while failCount counts only selected speakers in state 5. For
                            // example, two selected speakers, one complete and one failed, give 1
                            // + 1 == 2, and the screen becomes UPDATED.
                            for (SpeakerUpdateInfo speaker : updateSpeakers) {
                                if (speaker.updateState == 4) {
                                    completeCount++;
                                } else if (speaker.selected && speaker.updateState == 5) {
                                    failCount++;
                                }
                                if (speaker.selected) {
                                    updatedCount++;
                                }
                            }

                            // The global isSpeakerBeingUpdated flag is cleared only once every
                            // selected speaker has an outcome, so a speaker still downloading
                            // keeps it set.
                            if (completeCount + failCount == updatedCount) {
                                UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                                updateState = UpdateState.UPDATED;
                                updateListAdapter.notifyDataSetChanged();
                                nextButton.setEnabled(true);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Phases of the whole screen, not of a single speaker; per-speaker progress uses the integer
     * codes 0 to 5.
     */
    private enum UpdateState {
        DOWNLOADING, UPDATING, UPDATED, FAIL
    }

    /**
     * Both lists travel as Serializable arguments under the keys that onCreate reads back.
     */
    public static NeedUpdateFragment newInstance(
            ArrayList<SpeakerUpdateInfo> needUpdateSpeakers,
            ArrayList<SpeakerUpdateInfo> latestSpeakers) {
        NeedUpdateFragment needUpdateFragment = new NeedUpdateFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("update_speaker_list", needUpdateSpeakers);
        bundle.putSerializable("latest_speaker_list", latestSpeakers);
        needUpdateFragment.setArguments(bundle);
        return needUpdateFragment;
    }

    /**
     * Type 0 opens the dialog for the single speaker at index. Its result comes back through
     * onActivityResult under UDPATE_DIALOG_REQUEST_CODE.
     */
    private void showUpdateDialog(int index) {
        int type = 0;
        UpdateInfoDialog dialog = UpdateInfoDialog.newInstance(type, updateSpeakers, index);
        dialog.setTargetFragment(this, MultiroomDialogFragment.UDPATE_DIALOG_REQUEST_CODE);
        dialog.show(mActivityReference.get().getSupportFragmentManager(), "update_dialog");
    }

    /**
     * Used for state 3. The bar spins without a value, the action button is hidden and Next stays
     * disabled until the write finishes.
     */
    private void showUpdatingState(LinearLayout progressBarLayout, ProgressBar progressBar,
                                   TextView updateStatus, ImageButton imageButton) {
        progressBar.setIndeterminate(true);
        progressBarLayout.setVisibility(View.VISIBLE);
        imageButton.setVisibility(View.GONE);
        updateStatus.setVisibility(View.VISIBLE);
        updateStatus.setText(getString(R.string.updating));
        updateRulesSubtitle.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
    }

    /**
     * Used for states 0 and 5. The row goes back to a plain update button, and the screen-wide
     * controls are restored only if no speaker is still selected.
     */
    private void showReadyState(LinearLayout progressBarLayout, ProgressBar progressBar,
                                TextView updateStatus, ImageButton imageButton, int index) {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBarLayout.setVisibility(View.GONE);
        updateStatus.setVisibility(View.GONE);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.setup_device_update_btn));
        imageButton.setContentDescription(getString(R.string.label_update_speaker, updateSpeakers.get(index).speakerName));

        // The loop does not stop at the first selected speaker; it only needs to know whether any
        // is selected.
        boolean isSelected = false;
        for (SpeakerUpdateInfo updateInfo : updateSpeakers) {
            if (updateInfo.selected) {
                isSelected = true;
            }
        }

        // With nothing selected, the update-all entry returns and Next is enabled again. With any
        // selection, these controls are left as the running update set them.
        if (!isSelected) {
            totalUpdateLayout.setVisibility(View.VISIBLE);
            updateRulesLayout.setVisibility(View.GONE);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Called while the update adapter draws a row in state 4. It moves that speaker from
     * updateSpeakers to latestSpeakers, which shrinks the list the adapter is drawing.
     */
    private void moveToLatest(ProgressBar progressBar, int index) {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);

        latestTextLayout.setVisibility(View.VISIBLE);
        // The add must come before the remove, because the remove shifts later rows down and index
        // would then name a different speaker. For example, with [A, B], A moves to latest and B
        // becomes index 0.
        latestSpeakers.add(updateSpeakers.get(index));
        updateSpeakers.remove(index);

        // When the last speaker leaves, the whole update section is hidden and Next enabled.
        // Otherwise only the rules subtitle is hidden.
        if (updateSpeakers.isEmpty()) {
            updateLayout.setVisibility(View.GONE);
            updateListText.setVisibility(View.GONE);
            updateList.setVisibility(View.GONE);
            totalUpdateLayout.setVisibility(View.INVISIBLE);
            updateRulesLayout.setVisibility(View.GONE);
            updateListLayout.setVisibility(View.GONE);
            nextButton.setEnabled(true);
        } else {
            updateRulesSubtitle.setVisibility(View.GONE);
        }
        updateListAdapter.notifyDataSetChanged();
        latestListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the version details a speaker sent back in its SystemVersionResponse.
     */
    private void showVersionInfo(SystemVersionResponse message) {
        VersionInfoDialog dialog = VersionInfoDialog.newInstance(message);
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Sets the state of the first speaker at address, then re-checks whether every selected
     * speaker has failed so the screen can leave its busy state.
     */
    private void setSpeakerStatus(InetSocketAddress address, int state) {
        for (SpeakerUpdateInfo speaker : updateSpeakers) {
            if (speaker.speakerAddress.equals(address)) {
                speaker.updateState = state;
                break;
            }
        }

        // Only selected speakers count. With nothing selected both counts are 0, so the check
        // below also passes.
        int failCount = 0;
        int updatedCount = 0;
        for (SpeakerUpdateInfo speaker : updateSpeakers) {
            if (speaker.selected && speaker.updateState == 5) {
                failCount++;
            }
            if (speaker.selected) {
                updatedCount++;
            }
        }

        // For example, two selected speakers that both end in state 5 give 2 == 2: the global
        // update flag is cleared, the screen becomes FAIL and Next is enabled.
        if (failCount == updatedCount) {
            UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
            updateState = UpdateState.FAIL;
            nextButton.setEnabled(true);
        }
        updateListAdapter.notifyDataSetChanged();
    }

    /**
     * Used for states 1 and 2. It shows the determinate bar and turns the action button into the
     * cancel key that sends UpdateStartRequest(false, false).
     */
    private void showDownloadingState(LinearLayout progressBarLayout, ProgressBar progressBar,
                                      TextView updateStatus, ImageButton functionKey, int index) {
        progressBar.setIndeterminate(false);
        // retryCount holds the last percentage from UpdatePercentageResponse, so a redraw shows
        // the latest value.
        progressBar.setProgress(updateSpeakers.get(index).retryCount);
        progressBarLayout.setVisibility(View.VISIBLE);
        functionKey.setVisibility(View.VISIBLE);
        updateStatus.setVisibility(View.VISIBLE);
        updateStatus.setText(getString(R.string.downloading));
        functionKey.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.setup_device_cancel_btn));
        functionKey.setContentDescription(getString(R.string.label_update_cancel, updateSpeakers.get(index).speakerName));

        boolean isSelected = false;
        for (SpeakerUpdateInfo updateInfo : updateSpeakers) {
            if (updateInfo.selected) {
                isSelected = true;
            }
        }

        // Once any speaker is selected, update-all is hidden and the rules banner shown. Next is
        // disabled in either case.
        if (isSelected) {
            totalUpdateLayout.setVisibility(View.INVISIBLE);
            updateRulesLayout.setVisibility(View.VISIBLE);
        }
        nextButton.setEnabled(false);
    }

    /**
     * The adapter draws each row from its speaker's updateState. The row's action key either opens
     * the update dialog or asks the speaker to stop, and tapping a row asks for its version info.
     */
    private void setupUpdateList() {
        updateListAdapter =
                new ArrayAdapter<SpeakerUpdateInfo>(getActivity(), R.layout.item_tou_update_list, updateSpeakers) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // Inflate list item
                        View view = convertView;
                        // Rows are reused when possible and are inflated without a parent.
                        if (view == null) {
                            LayoutInflater inflater = (LayoutInflater) getActivity()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view = inflater.inflate(R.layout.item_tou_update_list, null);
                        }

                        // The list can shrink while rows are drawn, through moveToLatest or a
                        // disconnect. A position past the end returns the row unbound instead of
                        // reading a missing item.
                        if (getCount() <= position) {
                            return view;
                        }

                        ImageView speakerImage = (ImageView) view.findViewById(R.id.device_image);
                        TextView speakerName = (TextView) view.findViewById(R.id.device_name);
                        TextView updateStatus = (TextView) view.findViewById(R.id.update_status);
                        ImageButton functionKey = (ImageButton) view.findViewById(R.id.function_key);
                        LinearLayout progressBarLayout =
                                (LinearLayout) view.findViewById(R.id.progressbar_layout);
                        ProgressBar progressBar
                                = (ProgressBar) view.findViewById(R.id.update_progressbar);

                        // The row's views are all bound from the same item, read fresh through
                        // getItem.
                        speakerImage.setImageResource(getItem(position).getIconResId());
                        speakerName.setText(getItem(position).speakerName);

                        final ImageView latestIcon = (ImageView) view.findViewById(R.id.latest_device);
                        latestIcon.setVisibility(View.INVISIBLE);
                        // latest_device is shown only for flagged speakers and hidden otherwise,
                        // so a reused row cannot keep an old icon.
                        if (getItem(position).flagged) {
                            latestIcon.setVisibility(View.VISIBLE);
                        }
                        progressBar.setFocusable(false);
                        functionKey.setFocusable(false);
                        // Keeping the bar and key non-focusable lets the row itself still receive
                        // list item clicks.
                        functionKey.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click may arrive after the list has shrunk, so the position
                                // is checked again before getItem.
                                if (getCount() <= position) {
                                    return;
                                }

                                // States 0 and 5 open the update dialog. Every other state
                                // sends UpdateStartRequest(false, false) instead.
                                // While downloading, the row shows a cancel icon and label.
                                if (getItem(position).updateState == 0
                                        || getItem(position).updateState == 5) {
                                    showUpdateDialog(position);
                                } else {
                                    AsyncSocketManager.getInstance().send(
                                            getItem(position).speakerAddress, new UpdateStartRequest(false, false));
                                }
                            }
                        });

                        // 0 ready, 1-2 downloading, 3 updating, 4 complete, 5 failed
                        int itemState = getItem(position).updateState;
                        // State 4 does not draw a finished row here; it moves the speaker into the
                        // latest list. Any code outside 0 to 5 leaves the row as it was last
                        // bound.
                        switch (itemState) {
                            case 0:
                            case 5:
                                showReadyState(progressBarLayout, progressBar, updateStatus,
                                        functionKey, position);
                                break;
                            case 1:
                            case 2:
                                showDownloadingState(progressBarLayout, progressBar, updateStatus,
                                        functionKey, position);
                                break;
                            case 3:
                                showUpdatingState(progressBarLayout, progressBar, updateStatus,
                                        functionKey);
                                break;
                            case 4:
                                moveToLatest(progressBar, position);
                                break;
                        }
                        return view;
                    }
                };
        updateList.setAdapter(updateListAdapter);
        // Tapping a row asks that speaker for its system version, and the reply is shown only when
        // it reports success.
        updateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skipped when the list is empty, because updateSpeakers.get(position) would
                // otherwise be out of range.
                if (updateSpeakers.isEmpty()) {
                    return;
                }

                ResponseCallback versionCallback = new ResponseCallback<SystemVersionResponse>() {
                    @Override
                    public void onMessageReceived(SystemVersionResponse message) {
                        if (message.isResultOk()) {
                            showVersionInfo(message);
                        }
                    }
                };

                AsyncSocketManager.getInstance().sendWithCallback(updateSpeakers.get(position).speakerAddress, new SystemVersionRequest(), versionCallback);
            }
        });
    }

    /**
     * The latest list only shows icon, name and the flagged marker; it has no update controls.
     */
    private void setupLatestList() {
        latestListAdapter =
                new ArrayAdapter<SpeakerUpdateInfo>(mActivityReference.get(), R.layout.item_tou_update_list, latestSpeakers) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // Inflate list item
                        View view = convertView;
                        if (view == null) {
                            LayoutInflater inflater = (LayoutInflater) getActivity()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view = inflater.inflate(R.layout.item_tou_update_list, null);
                        }

                        if (getCount() <= position) {
                            return view;
                        }

                        ImageView speakerImage = (ImageView) view.findViewById(R.id.device_image);
                        ImageView latestIcon = (ImageView) view.findViewById(R.id.latest_device);
                        TextView speakerName = (TextView) view.findViewById(R.id.device_name);

                        speakerImage.setImageResource(getItem(position).getIconResId());
                        speakerName.setText(getItem(position).speakerName);
                        latestIcon.setVisibility(View.INVISIBLE);
                        if (getItem(position).flagged) {
                            latestIcon.setVisibility(View.VISIBLE);
                        }

                        return view;
                    }
                };
        latestList.setAdapter(latestListAdapter);
        // Same version lookup as the update list, read from latestSpeakers.
        latestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResponseCallback versionCallback = new ResponseCallback<SystemVersionResponse>() {
                    @Override
                    public void onMessageReceived(SystemVersionResponse message) {
                        if (message.isResultOk()) {
                            showVersionInfo(message);
                        }
                    }
                };

                AsyncSocketManager.getInstance().sendWithCallback(latestSpeakers.get(position).speakerAddress, new SystemVersionRequest(), versionCallback);
            }
        });
    }

    /**
     * When a speaker's socket drops, its row is removed unless that speaker had already completed.
     * The rest of the screen is then recounted as after a completion.
     */
    private DisconnectListener disconnectListener =
            new DisconnectListener() {
                @Override
                public void onDisconnected(final InetSocketAddress address) {
                    // Work is posted to the main looper because it edits the adapter lists and
                    // views.
                    Handler handler = new Handler(mActivityReference.get().getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The ListIterator allows rows to be removed during the walk. Every
                            // row with that address and a state other than 4 is removed, not just
                            // the first.
                            ListIterator<SpeakerUpdateInfo> iterator = updateSpeakers.listIterator();
                            while (iterator.hasNext()) {
                                SpeakerUpdateInfo update = iterator.next();
                                if (address.equals(update.speakerAddress) && update.updateState != 4) {
                                    iterator.remove();
                                }
                            }
                            // With no rows left, the global update flag is cleared and the update
                            // section hidden, but only while the activity is alive and not
                            // finishing.
                            if (updateSpeakers.size() == 0) {
                                if (null != mActivityReference &&
                                        null != mActivityReference.get() &&
                                        !mActivityReference.get().isFinishing()) {

                                    UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;

                                    if (updateSpeakers.isEmpty()) {
                                        updateLayout.setVisibility(View.GONE);
                                        updateListText.setVisibility(View.GONE);
                                        updateList.setVisibility(View.GONE);
                                        totalUpdateLayout.setVisibility(View.INVISIBLE);
                                        updateRulesLayout.setVisibility(View.GONE);
                                        updateListLayout.setVisibility(View.GONE);
                                        nextButton.setEnabled(true);
                                    }
                                }
                            } else {
                                // Same rule as for UpdateCompleteResponse: once every selected
                                // speaker left has completed or failed, the screen becomes UPDATED
                                // and Next is enabled.
                                int completeCount = 0;
                                int failCount = 0;
                                int updatedCount = 0;
                                for (SpeakerUpdateInfo speaker : updateSpeakers) {
                                    if (speaker.updateState == 4) {
                                        completeCount++;
                                    } else if (speaker.selected && speaker.updateState == 5) {
                                        failCount++;
                                    }
                                    if (speaker.selected) {
                                        updatedCount++;
                                    }
                                }

                                if (completeCount + failCount == updatedCount) {
                                    UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                                    nextButton.setEnabled(true);
                                    updateState = UpdateState.UPDATED;
                                }
                                // Both adapters are refreshed here because rows may have been
                                // removed from the update list.
                                latestListAdapter.notifyDataSetChanged();
                                updateListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            };

    /**
     * Created and acquired in onCreate, released in onDestroy, so the CPU keeps running while
     * updates progress.
     */
    private PowerManager.WakeLock wakeLock = null;

    protected void createWakeLock() {
        PowerManager pm = (PowerManager) mActivityReference.get().getSystemService(Context.POWER_SERVICE);

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlaybackService.class.getName());
        // With reference counting off, one release undoes any number of acquires, and the isHeld
        // checks below keep acquire and release from repeating.
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Does nothing if the lock was never created or is already held.
     */
    protected void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    protected void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Posted to the main looper so the failure dialog can be requested from any thread.
     */
    protected void showUpdateFailedDialog() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivityReference.get());
                builder.setMessage(getString(R.string.update_failed))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // The OK button takes no action; tapping it just dismisses the dialog.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Receives the update dialog's choice. For update-all it starts every checked speaker;
     * otherwise it starts the single chosen one. Then it switches the screen into its busy state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These defaults hold when no Intent comes back: isOk stays false, so nothing is started.
        int singleId = -1;
        boolean[] checklist = new boolean[]{false };
        boolean isTotal = false;
        boolean isOk = false;
        if (updateSpeakers.isEmpty()) {
            return;
        }

        if (data != null) {
            singleId = data.getIntExtra("single_position", -1);
            checklist = data.getBooleanArrayExtra("total_count");
            isTotal = data.getBooleanExtra("is_total", false);
            isOk = data.getBooleanExtra("key_ok", false);
        }

        boolean totalFlag = false;
        boolean singleFlag = false;

        if (isOk) {
            if (isTotal) {
                // The loop is bounded by both lengths. For example, checklist [true, false, true]
                // with two speakers sends a start request only to speaker 0.
                for (int i = 0; i < checklist.length && i < updateSpeakers.size(); i++) {
                    if (checklist[i]) {
                        updateSpeakers.get(i).selected = true;
                        totalFlag = true;
                        // Marking the speaker selected before the reply arrives lets later
                        // responses and counts treat it as part of the running update.
                        AsyncSocketManager.getInstance().send(
                                updateSpeakers.get(i).speakerAddress, new UpdateStartRequest(true, true));
                    }
                }
            } else {
                // The single index is range-checked against the current list, which may have
                // shrunk while the dialog was open.
                if (singleId != -1 && singleId < updateSpeakers.size()
                        && updateSpeakers.get(singleId) != null) {
                    updateSpeakers.get(singleId).selected = true;
                    singleFlag = true;

                    AsyncSocketManager.getInstance().send(
                            updateSpeakers.get(singleId).speakerAddress, new UpdateStartRequest(true, true));
                }
            }
        }

        // The busy state applies only if at least one start request was sent. An ok with nothing
        // checked leaves the screen unchanged.
        if (totalFlag || singleFlag) {
            UpdateVersionCheckAPI.isSpeakerBeingUpdated = true;
            // The title is built from two resource strings joined with no separator.
            updateRulesTitle.setText(getString(R.string.google_cast_step_update_rules_title) + getString(R.string.google_cast_step_one_update_rules));
            updateRulesTitle.setVisibility(View.VISIBLE);
            updateRulesLayout.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
            totalUpdateLayout.setVisibility(View.INVISIBLE);

            updateListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Implement Fragment lifecycle methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registration happens before the lists are filled, so a message arriving early is matched
        // against whatever speakers have been copied in so far.
        super.onCreate(savedInstanceState);

        registerSocketMessagesListener(updateMessageTypes, responseListener);

        // The argument lists are appended to the field lists, which the adapters later use as
        // their backing data.
        if (getArguments().getSerializable("update_speaker_list") != null) {
            updateSpeakers.addAll((ArrayList<SpeakerUpdateInfo>) getArguments().getSerializable("update_speaker_list"));
        }
        if (getArguments().getSerializable("latest_speaker_list") != null) {
            latestSpeakers.addAll((ArrayList<SpeakerUpdateInfo>) getArguments().getSerializable("latest_speaker_list"));
        }

        // The disconnect listener is added here and removed in onDestroy, matching the message
        // listener's lifetime.
        AsyncSocketManager.getInstance().addDisconnectListener(disconnectListener);
        createWakeLock();
        acquireWakeLock();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_need_update, container, false);

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Back and Menu are consumed while the root view has focus, so the screen is left through
        // the Next button.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        || keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                }
                return false;
            }
        });

        updateLayout = (LinearLayout) view.findViewById(R.id.update_layout);
        updateListLayout = (LinearLayout) view.findViewById(R.id.update_list_layout);
        updateList = (ListView) view.findViewById(R.id.update_list);
        latestTextLayout = (LinearLayout) view.findViewById(R.id.latest_text_layout);
        latestList = (ListView) view.findViewById(R.id.latest_list);
        ((TextView)view.findViewById(android.R.id.title)).setText(getString(R.string.google_cast_device_update));
        ((TextView)view.findViewById(android.R.id.title)).setContentDescription(getString(R.string.google_cast_device_update)
                + ", "
                + getString(R.string.label_title)
                +"1");
        // The update section starts as set in the layout and is made visible only when there are
        // speakers to update.
        updateListText = (TextView) view.findViewById(R.id.update_list_text);
        updateListText.setText(mActivityReference.get().getString(R.string.update));
        totalUpdateLayout = (LinearLayout) view.findViewById(R.id.total_update_layout);
        // Accessibility services are told the update-all layout is a button and hear a fixed label
        // instead of its child text.
        totalUpdateLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setClassName(Button.class.getName());
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                info.setContentDescription(getString(R.string.google_cast_total_update));
            }
        });
        ((TextView) view.findViewById(R.id.latest_list_text)).setText(mActivityReference.get().getString(R.string.latest_version));
        updateRulesLayout = (LinearLayout) view.findViewById(R.id.update_rules_layout);
        updateRulesTitle = (TextView) view.findViewById(R.id.update_rules_title);
        updateRulesSubtitle = (TextView) view.findViewById(R.id.update_rules_subtitle);
        nextButton = (Button) view.findViewById(android.R.id.button2);
        if (!updateSpeakers.isEmpty()) {
            updateLayout.setVisibility(View.VISIBLE);
            updateListText.setVisibility(View.VISIBLE);
            totalUpdateLayout.setVisibility(View.VISIBLE);
            updateList.setVisibility(View.VISIBLE);
        }

        if (!latestSpeakers.isEmpty()) {
            latestTextLayout.setVisibility(View.VISIBLE);
        }

        // Update-all opens the type 1 dialog, passing the number of speakers as its page count.
        // The result returns through onActivityResult.
        totalUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (updateSpeakers.isEmpty()) {
                    return;
                }

                int type = 1;
                int pageCount = updateSpeakers.size();
                UpdateInfoDialog dialog = UpdateInfoDialog.newInstance(type, updateSpeakers, pageCount);
                dialog.setTargetFragment(NeedUpdateFragment.this, MultiroomDialogFragment.UDPATE_DIALOG_REQUEST_CODE);
                dialog.show(mActivityReference.get().getSupportFragmentManager(), "update_dialog");
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The follow-up setup activity is launched only when the stored learn_google_cast
                // preference is false or missing.
                if (!mPreferences.getBoolean("learn_google_cast", false)) {
                    startActivity(
                            new Intent(mActivityReference.get(),
                                    SetupGoogleCastActivity.class));
                }

                // Every known route has its new-device mark cleared before the activity finishes.
                for (MusicFlowRoute route : getMediaRouteMap().values()) {
                    route.setNewDevice(false);
                }
                mActivityReference.get().finish();
            }
        });

        nextButton.setText(R.string.setup_next);

        // Both adapters must be set up after the views above are bound, since their row code uses
        // nextButton and the layout fields.
        setupUpdateList();
        setupLatestList();

        DeviceUtils.setHidden(view.findViewById(R.id.root_layout));
        DeviceUtils.setHidden(view.findViewById(R.id.total_update_button));

        // Accessibility focus starts on the screen title.
        setAccessibilityFocus(view.findViewById(android.R.id.title));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters with the same array and listener used in onCreate, removes the disconnect
        // listener and releases the wake lock, so no callback reaches this fragment after it is
        // destroyed.
        unregisterSocketMessagesListener(updateMessageTypes, responseListener);
        AsyncSocketManager.getInstance().removeDisconnectListener(disconnectListener);
        releaseWakeLock();
    }
}
