/*
 * Shows a volume dialog for the selected speaker and the other speakers in its group, with one
 * group bar, one row per speaker, mute buttons and a channel toggle. onCreate registers
 * routeListener for mute, volume and channel messages and registers this fragment for route
 * events. createDialog builds the views and calls syncSpeakerList, which fills mSpeakerInfoList;
 * rebuildSpeakerList then orders speakerEntries for the adapter. User moves write requests to each
 * speaker's address and broadcast the new volumes, while replies arriving through routeListener
 * update the same SpeakerInfo2 objects on the UI thread. Time stamps for local changes, remote
 * updates and steps decide which side wins, and a handler dismisses the dialog after 5 s without
 * activity unless accessibility is on.
 */
package com.lge.media.musicflow.volume;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playback.CustomStepSeekBar;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.MuteChangeResponse;
import com.lge.media.musicflow.route.model.MuteSetRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.SpeakerChannelChangeResponse;
import com.lge.media.musicflow.route.model.SpeakerChannelSetRequest;
import com.lge.media.musicflow.route.model.VolumeChangeResponse;
import com.lge.media.musicflow.route.model.VolumeDownRequest;
import com.lge.media.musicflow.route.model.VolumeSetRequest;
import com.lge.media.musicflow.route.model.VolumeUpRequest;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.speaker.SpeakerInfo2;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class VolumeDialog extends MultiroomDialogFragment implements MediaRouteService.RouteListener {
    /**
     * The same array goes to registerSocketMessagesListener in onCreate and to
     * unregisterSocketMessagesListener in onDestroy, which keeps the two calls paired.
     */
    private static final RouteMessageType[] volumeMessageTypes = {
            RouteMessageType.MUTE_CHANGE,
            RouteMessageType.VOLUME_CHANGE,
            RouteMessageType.SPK_CH_NOTI
    };
    /**
     * Built in createDialog over speakerEntries itself, so the adapter reads that list directly
     * and must be notified after it changes.
     */
    ArrayAdapter<SpeakerEntry> speakerAdapter = null;
    private ListView speakerList = null;
    /**
     * The selected speaker is at index 0, followed by its group's slaves. The shown callers change
     * this list on the UI thread.
     */
    ArrayList<SpeakerEntry> speakerEntries = new ArrayList<>();
    private CustomStepSeekBar groupVolumeBar = null;
    /**
     * Epoch milliseconds of the last user-made volume change; it stays zero until markLocalChange
     * first runs.
     */
    private long lastLocalChangeMs;
    /**
     * Epoch milliseconds of the last group-bar write, set by markRemoteUpdate; remote volume
     * replies are ignored for throttleMs after it.
     */
    private long lastRemoteUpdateMs;

    /**
     * Window after a change in which a new user move is deferred and refreshView skips rebinding
     * rows.
     */
    private final long shortDelayMs = 150;
    /**
     * Remote volume replies are ignored for this long after a local change or a group-bar write,
     * and updateGroupVolume holds off recomputing.
     */
    private final long throttleMs = 600;
    /**
     * Minimum spacing between step up/down presses. Presses inside it are dropped, not queued.
     */
    private final long stepDelayMs = 300;
    /**
     * Shared by the group bar and every row, so a step on any bar blocks steps on all bars for 300
     * ms.
     */
    long lastStepMs;
    /**
     * Set by the row handlers to the row position of the last volume, step or channel action.
     */
    int pendingIndex = 0;
    int pendingChannel = 0;
    private InetAddress selectedAddress = null;
    /**
     * Static, so every instance shares it. rebuildSpeakerList overwrites it from the selected
     * speaker or from PlaybackService2.
     */
    private static int currentGroupId;
    /**
     * Average of the entries' volumes, or the single speaker's volume, and the progress pushed to
     * the group bar.
     */
    int groupVolume = 0;
    private ImageButton allMuteButton;
    private String groupName;
    /**
     * Each restart of the timer (onStart, channel clicks, incoming messages) removes the pending
     * runnable first, so only the latest 5 s countdown fires.
     */
    int hideDelayMs = 5000;
    Handler hideHandler = new Handler();
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // The handler can fire after the fragment is detached or the activity is closing, so
            // the dismiss is skipped then.
            if (getActivity() != null && !getActivity().isFinishing()) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
                // stay open while accessibility services are enabled
                if (accessibilityManager != null && !accessibilityManager.isEnabled()) {
                    dismissAllowingStateLoss();
                }
            }
        }
    };

    public VolumeDialog() {
        // Required empty public constructor
    }

    public static VolumeDialog newInstance() {
        return new VolumeDialog();
    }

    /**
     * Drops every entry whose host address matches the removed route. It runs on the UI thread
     * because the list backs the adapter.
     */
    private void removeRouteEntries(final MusicFlowRoute route) {
        if (mActivityReference == null || mActivityReference.get() == null)
            return;

        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < speakerEntries.size(); i++) {
                    if (speakerEntries.get(i).getSpeaker().address.getAddress().equals(route.getAddress())) {
                        // The index steps back after a removal so the element that slides into
                        // slot i is still checked. For example, removing B from [A, B, C] at i=1
                        // makes i 0, the loop raises it to 1, and C is tested next.
                        speakerEntries.remove(i--);
                    }
                }

                // An empty list closes the dialog. One left entry needs no per-speaker rows, so
                // only the group bar stays visible.
                if (speakerEntries.size() == 0) {
                    dismissAllowingStateLoss();
                } else if (speakerEntries.size() == 1)
                    speakerList.setVisibility(View.GONE);
                else
                    refreshView();
            }
        });
    }

    /**
     * Sends an app-internal broadcast, limited to this package, that carries the route UUID as a
     * string and the new volume, so other screens can follow the change.
     */
    final void broadcastVolumeUpdate(UUID uuid, int volume) {
        if (mActivityReference != null && mActivityReference.get() != null) {
            Context context = mActivityReference.get().getApplicationContext();
            Intent intent = new Intent("com.lge.media.musicflow.update_volume");
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.lge.media.musicflow.route_id", uuid.toString());
            intent.putExtra("com.lge.media.musicflow.volume", volume);
            context.sendBroadcast(intent);
        }
    }

    /**
     * True when the last local change is at most windowMs ms old. It is never set before the first
     * change, so the check is false at first.
     */
    private boolean hasRecentLocalChange(long windowMs) {
        // For example, with lastLocalChangeMs 1000, a current time of 1500 and a window of 600,
        // 500 ≤ 600 gives true.
        long now = new Date().getTime();
        return now - lastLocalChangeMs <= windowMs;
    }

    /**
     * Same check against lastRemoteUpdateMs; hasRecentStep applies it to lastStepMs.
     */
    final boolean hasRecentRemoteUpdate(long windowMs) {
        long now = new Date().getTime();
        return now - lastRemoteUpdateMs <= windowMs;
    }

    final boolean hasRecentStep(long windowMs) {
        long now = new Date().getTime();
        return (now - lastStepMs <= windowMs);
    }

    /**
     * Skips recomputing when the bar is not pressed and a group write happened within 600 ms, or
     * when the bar is pressed and one happened within 150 ms. A pressed bar whose last group write
     * is older than 150 ms, or an idle bar with no group write in 600 ms, is recomputed.
     */
    final void updateGroupVolume() {
        if (groupVolumeBar.isPressed() || hasRecentRemoteUpdate(throttleMs)) {
            if (!groupVolumeBar.isPressed() || hasRecentRemoteUpdate(shortDelayMs)) {
                return;
            }
        }
        // Integer average of the entries' volumes. For example, 10 and 15 give 25 / 2 = 12, and
        // 30, 45 and 60 give 45.
        int groupVolumeSum = 0;
        for (SpeakerEntry e : speakerEntries)
            groupVolumeSum += e.getSpeaker().volume;

        // With no entries, groupVolume keeps its previous value and there is no division by zero.
        if (speakerEntries.size() != 0)
            groupVolume = groupVolumeSum / speakerEntries.size();
        groupVolumeBar.setProgress(groupVolume);
    }

    /**
     * Rebuilds speakerEntries from mSpeakerInfoList: the speaker at selectedAddress goes first,
     * then the slaves of the current group. It then shows or hides the list, sets the group bar,
     * names the group and refreshes the mute button.
     */
    private void rebuildSpeakerList() {
        speakerEntries.clear();

        // Only the first speaker matching the selected host address is taken. Its groupId becomes
        // the group to collect.
        for (final SpeakerInfo2 speaker : mSpeakerInfoList) {
            if (speaker.address.getAddress().equals(selectedAddress)) {
                currentGroupId = speaker.groupId;
                speakerEntries.add(0, new SpeakerEntry(speaker));
                break;
            }
        }

        // While playback is active, the playback service's group replaces the group taken from the
        // selected speaker.
        if (PlaybackService2.isActive())
            currentGroupId = PlaybackService2.getGroupId();

        // Only SLAVE and SURROUND_SLAVE speakers of that group are added here. Any other role only
        // appears when it is the selected speaker.
        for (final SpeakerInfo2 speaker : mSpeakerInfoList) {
            if (currentGroupId == speaker.groupId) {
                if (speaker.role == ProductInfoResponse.Role.SLAVE || speaker.role == ProductInfoResponse.Role.SURROUND_SLAVE) {
                    if (speaker.role == ProductInfoResponse.Role.SURROUND_SLAVE) {
                        // A surround slave on channel 1 is inserted right after the first entry,
                        // and any other surround slave goes to index 2 once two entries exist.
                        // Otherwise it is appended, so the order does not depend on the order of
                        // mSpeakerInfoList.
                        if (speaker.channel == 1) {
                            if (speakerEntries.size() > 0)
                                speakerEntries.add(1, new SpeakerEntry(speaker));
                            else
                                speakerEntries.add(new SpeakerEntry(speaker));
                        } else {
                            if (speakerEntries.size() > 1)
                                speakerEntries.add(2, new SpeakerEntry(speaker));
                            else
                                speakerEntries.add(new SpeakerEntry(speaker));
                        }
                    } else
                        speakerEntries.add(new SpeakerEntry(speaker));
                }
            }
        }

        // With several entries, or during playback, the bar shows the averaged volume and the rows
        // are shown. A single entry sets the bar straight to that speaker's volume.
        if (speakerEntries.size() > 1 || PlaybackService2.isActive()) {
            updateGroupVolume();
            speakerList.setVisibility(View.VISIBLE);
            speakerList.setAdapter(speakerAdapter);
        } else if (speakerEntries.size() > 0) {
            groupVolume = speakerEntries.get(0).getSpeaker().volume;
            groupVolumeBar.setProgress(groupVolume);
        }

        // For example, three entries headed by a speaker named A give "A+2". With an empty list
        // groupName keeps its previous value.
        if (speakerEntries.size() > 1)
            groupName = speakerEntries.get(0).getSpeaker().name + "+" + (speakerEntries.size() - 1);
        else if (speakerEntries.size() > 0)
            groupName = speakerEntries.get(0).getSpeaker().name;

        if (!TextUtils.isEmpty(groupName)) {
            // The description is built each time the node is created, so it reports the bar's
            // current progress, not the value when the delegate was set.
            groupVolumeBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setContentDescription(getString(R.string.label_volume_change, groupName, groupVolumeBar.getProgress()));
                }
            });
        }
        updateMuteButton();
    }

    /**
     * Shows the muted icon and an unmute description only when no entry is unmuted, which also
     * holds for an empty list.
     */
    final void updateMuteButton() {
        boolean allMute = true;
        for (SpeakerEntry e : speakerEntries) {
            if (!e.getSpeaker().mute) {
                allMute = false;
                break;
            }
        }
        if (allMute) {
            allMuteButton.setImageResource(R.drawable.playback_con_btn_vol_mute);
            allMuteButton.setContentDescription(getString(R.string.label_speaker_unmute, groupName));
        } else {
            allMuteButton.setImageResource(R.drawable.playback_con_btn_vol);
            allMuteButton.setContentDescription(getString(R.string.label_speaker_mute, groupName));
        }
    }

    /**
     * True while any row's seek bar is being touched, as flagged by the row's start/stop tracking
     * handlers.
     */
    private boolean isAnySpeakerDragging() {
        boolean dragging = false;
        for (SpeakerEntry speaker : speakerEntries) {
            dragging |= speaker.isDragging();
        }
        return dragging;
    }

    /**
     * Chooses the icon and description for a channel value, then enables the button unless the
     * speaker has a surround role or modelType 2. A null speaker leaves the view untouched and
     * still hidden.
     */
    public void bindChannelButton(ImageView view, int channel, final SpeakerInfo2 speaker) {
        if (speaker == null)
            return;

        view.setVisibility(View.VISIBLE);

        // channel: 0 = stereo, 1 = left, 2 = right
        switch (channel) {
            case 0:
                // Channel 0 shows a mono icon for modelType 3. Other models get the stereo icon,
                // in its disabled form for modelType 2.
                if (speaker.modelType != 3) {
                    view.setContentDescription(getString(R.string.label_channel_change, getString(R.string.label_channel_stereo)));
                    view.setImageResource(speaker.modelType == 2 ? R.drawable.ic_popup_stereo_disable : R.drawable.ic_popup_stereo);
                } else {
                    view.setImageResource(R.drawable.ic_popup_mono);
                    view.setContentDescription(getString(R.string.label_channel_change, getString(R.string.label_channel_mono)));
                }
                break;
            case 1:
                view.setImageResource(R.drawable.ic_popup_left);
                view.setContentDescription(getString(R.string.label_channel_change, getString(R.string.label_channel_left)));
                break;
            case 2:
                view.setImageResource(R.drawable.ic_popup_right);
                view.setContentDescription(getString(R.string.label_channel_change, getString(R.string.label_channel_right)));
                break;
        }

        // This runs after the switch, so enablement is set even for a channel value that matches
        // no case.
        if (speaker.role == ProductInfoResponse.Role.SURROUND_MASTER || speaker.role == ProductInfoResponse.Role.SURROUND_SLAVE || speaker.modelType == 2) {
            view.setEnabled(false);
        } else {
            view.setEnabled(true);
        }
    }

    /**
     * Brings mSpeakerInfoList in line with the registered, non-bridge routes in the route map:
     * known UUIDs are updated in place, and new ones are added and trigger a rebuild. refreshView
     * always runs at the end.
     */
    public void syncSpeakerList() {
        boolean exist = false;
        for (Map.Entry<UUID, MusicFlowRoute> entry : getMediaRouteMap().entrySet()) {
            MusicFlowRoute device = entry.getValue();
            if (device.isRegistered() && !device.isBridge()) {
                exist = false;
                for (SpeakerInfo2 speaker : mSpeakerInfoList) {
                    if (speaker.deviceUuid.equals(entry.getKey())){
                        exist = true;
                        speaker.updateFromDevice(entry.getKey(), device);
                        break;
                    }
                }
                if (!exist) {
                    SpeakerInfo2 speaker = new SpeakerInfo2(entry.getKey(), device);
                    mSpeakerInfoList.add(speaker);

                    // The rebuild runs once per newly added speaker, so several new routes cause
                    // several rebuilds in one pass.
                    rebuildSpeakerList();
                }
            }
        }
        refreshView();
    }

    void markLocalChange() {
        lastLocalChangeMs = new Date().getTime();
    }

    /**
     * Inflates the layout, then wires the mute button, group bar and adapter. syncSpeakerList runs
     * last because rebuildSpeakerList and refreshView use these views and the adapter.
     */
    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_volume, null);
        if (view != null) {
            allMuteButton = (ImageButton) view.findViewById(R.id.all_speaker_mute);
            allMuteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With one speaker the button toggles that speaker's mute. With several it
                    // unmutes all of them when every one is muted, and otherwise mutes all of
                    // them. Local mute state changes only when a MuteChangeResponse arrives.
                    if (speakerEntries.size() == 1) {
                        AsyncSocketManager.getInstance().send(speakerEntries.get(0).getSpeaker().address, new MuteSetRequest(!speakerEntries.get(0).getSpeaker().mute));
                    } else {
                        boolean allMute = true;
                        for (SpeakerEntry e : speakerEntries) {
                            if (!e.getSpeaker().mute) {
                                allMute = false;
                                break;
                            }
                        }

                        // The group mute requests are sent only while MediaBaseActivity reports a
                        // media play service.
                        if (MediaBaseActivity.getMediaPlayService() != null) {
                            for (SpeakerEntry e : speakerEntries) {
                                AsyncSocketManager.getInstance().send(e.getSpeaker().address, new MuteSetRequest(!allMute));
                            }
                        }
                    }
                }
            });

            groupVolumeBar = (CustomStepSeekBar) view.findViewById(R.id.group_volume_seekbar);
            // Each bar is given step 0 before its listener is attached, for both the group bar and
            // the rows.
            groupVolumeBar.setStep(0);
            groupVolumeBar.setOnSeekBarChangeListener(new ProgressDragListener() {
                @Override
                public void applyProgress(int progress, SeekBar bar) {
                    // Marks both a local change and a group write, so remote volume replies are
                    // ignored for the next 600 ms.
                    markLocalChange();
                    markRemoteUpdate();
                    // A single speaker gets the bar value directly and is marked unmuted.
                    // mCurrentRequest is assigned before each writeToSocket call for the target
                    // address.
                    if (speakerEntries.size() == 1) {
                        speakerEntries.get(0).getSpeaker().volume = bar.getProgress();
                        speakerEntries.get(0).getSpeaker().mute = false;

                        mCurrentRequest = new VolumeSetRequest(bar.getProgress(), 0);
                        writeToSocket(speakerEntries.get(0).getSpeaker().address);
                    } else {
                        // Each speaker moves by the drag distance from its own start volume,
                        // clamped to 0–100. For example, start volumes 20 and 90 with a drag from
                        // 50 to 60 give 30 and 100.
                        int barProgress = bar.getProgress();
                        // at either end the drag restarts from the current position
                        if (barProgress == 0 || barProgress == 100) {
                            // The base call resets lastProgress to the bar value, so a later move
                            // away from the end is measured from 0 or 100 instead of from the
                            // original touch point.
                            lastProgress = barProgress;
                            progress = lastProgress;
                        }
                        int progressDiff = barProgress - progress;
                        for (SpeakerEntry e : speakerEntries) {
                            if (barProgress != 0 && barProgress != 100) {
                                int volume = e.getStartVolume() + progressDiff;
                                if (volume > 100)
                                    volume = 100;
                                else if (volume < 0)
                                    volume = 0;
                                e.getSpeaker().volume = volume;
                            } else {
                                e.getSpeaker().volume = barProgress;
                                e.setStartVolume(barProgress);
                                super.onStartTrackingTouch(bar);
                            }
                            mCurrentRequest = new VolumeSetRequest(e.getSpeaker().volume, 0);
                            writeToSocket(e.getSpeaker().address);
                            groupVolume += progressDiff;
                            e.getSpeaker().mute = false;
                        }
                        mActivityReference.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speakerAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onStepUp(CustomStepSeekBar seekbar) {
                    // Sends one up or down request to every speaker per accepted press. A second
                    // press within 300 ms of the last one does nothing.
                    if (!hasRecentStep(stepDelayMs)) {
                        lastStepMs = new Date().getTime();
                        for (SpeakerEntry e : speakerEntries) {
                            mCurrentRequest = new VolumeUpRequest();
                            writeToSocket(e.getSpeaker().address);
                        }
                    }
                }

                @Override
                public void onStepDown(CustomStepSeekBar seekbar) {
                    if (!hasRecentStep(stepDelayMs)) {
                        lastStepMs = new Date().getTime();
                        for (SpeakerEntry e : speakerEntries) {
                            mCurrentRequest = new VolumeDownRequest();
                            writeToSocket(e.getSpeaker().address);
                        }
                    }

                }

                @Override
                public void onProgressChanged(final SeekBar bar, int progress, boolean fromUser) {
                    // A user move is applied at once unless a remote update landed within 150 ms.
                    // Otherwise it is retried once after 150 ms on the UI thread and dropped
                    // if another remote update arrived meanwhile.
                    if (fromUser) {
                        if (!hasRecentRemoteUpdate(shortDelayMs))
                            applyProgress(lastProgress, bar);
                        else {
                            hideHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!hasRecentRemoteUpdate(shortDelayMs))
                                        applyProgress(lastProgress, bar);
                                }
                            }, shortDelayMs);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar bar) {
                    // Saves every speaker's volume as its start volume, which is the base for the
                    // offsets in applyProgress.
                    super.onStartTrackingTouch(bar);
                    for (SpeakerEntry e : speakerEntries)
                        e.setStartVolume(e.getSpeaker().volume);
                }

                @Override
                public void onStopTrackingTouch(final SeekBar bar) {
                    // The base call applies the final position first, so the broadcasts carry the
                    // volumes just written.
                    super.onStopTrackingTouch(bar);
                    if (speakerEntries.size() == 1) {
                        broadcastVolumeUpdate(speakerEntries.get(0).getSpeaker().deviceUuid, speakerEntries.get(0).getSpeaker().volume);
                    } else {
                        for (SpeakerEntry e : speakerEntries) {
                            broadcastVolumeUpdate(e.getSpeaker().deviceUuid, e.getSpeaker().volume);
                        }
                    }
                }
            });

            speakerList = (ListView) view.findViewById(android.R.id.list);
            // One row per entry, showing name, mute icon, channel button and volume bar.
            speakerAdapter = new ArrayAdapter<SpeakerEntry>(getActivity(), R.layout.item_volume, speakerEntries) {
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // Recycled views are reused, so every listener below is attached again on each
                    // call and captures the current position.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.item_volume, null);
                    }

                    TextView speakerName = (TextView) convertView.findViewById(R.id.speaker_name_text);
                    speakerName.setText(speakerEntries.get(position).getSpeaker().name);

                    ImageButton speakerImage = (ImageButton) convertView.findViewById(R.id.speaker_image);
                    speakerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends the opposite of the speaker's current mute flag. The icon
                            // changes only after a MuteChangeResponse updates that flag.
                            AsyncSocketManager.getInstance().send(speakerEntries.get(position).getSpeaker().address, new MuteSetRequest(!speakerEntries.get(position).getSpeaker().mute));
                        }
                    });

                    String modelName = speakerEntries.get(position).getSpeaker().modelName;
                    String modelLabel;
                    // The icon and its description follow the mute flag: a muted speaker gets the
                    // mute icon and an unmute label.
                    if (speakerEntries.get(position).getSpeaker().mute) {
                        speakerImage.setImageResource(ProductModel.getPopupMuteIconRes(modelName));
                        modelLabel = getString(R.string.label_speaker_unmute, modelName);
                    } else {
                        speakerImage.setImageResource(ProductModel.getPopupIconRes(modelName));
                        modelLabel = getString(R.string.label_speaker_mute, modelName);
                    }
                    speakerImage.setContentDescription(modelLabel);

                    ImageButton channelButton = (ImageButton) convertView.findViewById(R.id.surround_channel_status);
                    channelButton.setEnabled(true);
                    channelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pendingIndex = position;

                            // Cycles through stereo (0), left (1) and right (2). For example, a
                            // speaker on 1 is sent channel 2. The local channel changes only when
                            // a SpeakerChannelChangeResponse arrives.
                            pendingChannel = speakerEntries.get(position).getSpeaker().channel;

                            // cycle stereo -> left -> right -> stereo
                            switch (pendingChannel) {
                                case 0:
                                    pendingChannel = 1;
                                    mCurrentRequest = new SpeakerChannelSetRequest(1);
                                    break;
                                case 1:
                                    pendingChannel = 2;
                                    mCurrentRequest = new SpeakerChannelSetRequest(2);
                                    break;
                                case 2:
                                    pendingChannel = 0;
                                    mCurrentRequest = new SpeakerChannelSetRequest(0);
                                    break;
                            }

                            writeToSocket(speakerEntries.get(position).getSpeaker().address);

                            // restart the auto-dismiss timer
                            if (hideHandler != null && hideRunnable != null) {
                                hideHandler.removeCallbacks(hideRunnable);
                                hideHandler.postDelayed(hideRunnable, hideDelayMs);
                            }
                        }
                    });

                    int channel = speakerEntries.get(position).getSpeaker().channel;
                    bindChannelButton(channelButton, channel, speakerEntries.get(position).getSpeaker());

                    final CustomStepSeekBar speakerVolume = (CustomStepSeekBar) convertView.findViewById(R.id.volume);
                    speakerVolume.setStep(0);
                    speakerVolume.setProgress(speakerEntries.get(position).getSpeaker().volume);
                    // Made not focusable, and focus events for accessibility are sent by hand in
                    // onProgressChanged.
                    speakerVolume.setFocusable(false);

                    speakerVolume.setOnSeekBarChangeListener(new ProgressDragListener() {
                        @Override
                        public void applyProgress(int progress, SeekBar bar) {
                            // Writes this row's volume to its speaker and recomputes the group
                            // bar. It marks only a local change, so remote replies for other
                            // speakers are also held off for 600 ms.
                            markLocalChange();
                            pendingIndex = position;

                            speakerEntries.get(pendingIndex).getSpeaker().volume = bar.getProgress();
                            mCurrentRequest = new VolumeSetRequest(bar.getProgress(), 0);
                            writeToSocket(speakerEntries.get(position).getSpeaker().address);
                            updateGroupVolume();
                        }

                        @Override
                        public void onStepUp(CustomStepSeekBar seekbar) {
                            if (!hasRecentStep(stepDelayMs)) {
                                lastStepMs = new Date().getTime();
                                pendingIndex = position;
                                mCurrentRequest = new VolumeUpRequest();
                                writeToSocket(speakerEntries.get(position).getSpeaker().address);
                            }
                        }

                        @Override
                        public void onStepDown(CustomStepSeekBar seekbar) {
                            if (!hasRecentStep(stepDelayMs)) {
                                lastStepMs = new Date().getTime();
                                pendingIndex = position;
                                mCurrentRequest = new VolumeDownRequest();
                                writeToSocket(speakerEntries.get(position).getSpeaker().address);
                            }
                        }

                        @Override
                        public void onProgressChanged(final SeekBar bar, int progress, boolean fromUser) {
                            // Gated on local changes, which applyProgress itself records. For
                            // example, moves at 0 ms (applied), 100 ms (deferred to 250 ms) and
                            // 200 ms (applied, since 200 > 150) cause the deferred one to be
                            // dropped at 250 ms because the last change was 50 ms earlier.
                            if (fromUser) {
                                if (!hasRecentLocalChange(shortDelayMs))
                                    applyProgress(lastProgress, bar);
                                else {
                                    hideHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!hasRecentLocalChange(shortDelayMs))
                                                applyProgress(lastProgress, bar);
                                        }
                                    }, shortDelayMs);
                                }

                                // Announces the bar as focused after each user move so
                                // accessibility services read its updated description.
                                bar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(final SeekBar bar) {
                            super.onStartTrackingTouch(bar);
                            // While this flag is set, isAnySpeakerDragging makes routeListener
                            // ignore remote volume replies for every multi-speaker row.
                            speakerEntries.get(position).setDragging(true);
                        }

                        @Override
                        public void onStopTrackingTouch(final SeekBar bar) {
                            super.onStopTrackingTouch(bar);

                            // Moving a row's bar unmutes it locally, matching the group bar's
                            // behavior.
                            speakerEntries.get(position).getSpeaker().mute = false;
                            speakerEntries.get(position).setDragging(false);

                            broadcastVolumeUpdate(speakerEntries.get(position).getSpeaker().deviceUuid, speakerEntries.get(position).getSpeaker().volume);
                            // Redraws the rows and the mute button after the flag changes.
                            mActivityReference.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    speakerAdapter.notifyDataSetChanged();
                                    updateMuteButton();
                                }
                            });
                        }
                    });

                    speakerVolume.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.setContentDescription(getString(R.string.label_volume_change, speakerEntries.get(position).getSpeaker().name, speakerVolume.getProgress()));
                        }
                    });
                    DeviceUtils.setHidden(convertView.findViewById(R.id.item_layout));
                    return convertView;
                }
            };
        }

        // The dialog cannot be cancelled by back or an outside touch; only the OK button or the
        // hide timer closes it.
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.label_volume)));
        builder.setCancelable(false);
        syncSpeakerList();
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    /**
     * Called only from the group bar's applyProgress in the shown code.
     */
    void markRemoteUpdate() {
        lastRemoteUpdateMs = new Date().getTime();
    }

    /**
     * Base listener that records the bar position at touch start and applies the final position on
     * release. Subclasses receive lastProgress as the progress argument, not the bar's current
     * value.
     */
    abstract class ProgressDragListener implements CustomStepSeekBar.StepChangeListener {
        protected int lastProgress;

        public abstract void applyProgress(int progress, SeekBar bar);

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            lastProgress = bar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            applyProgress(lastProgress, bar);
        }
    }

    /**
     * Pairs a SpeakerInfo2 with per-row drag state and the start volume used for group offset
     * drags. It shares the SpeakerInfo2 object, so volume and mute writes here change the list
     * entry too.
     */
    class SpeakerEntry {
        private SpeakerInfo2 speaker;
        private boolean dragging;
        private int startVolume;

        private SpeakerEntry(SpeakerInfo2 speaker) {
            this.speaker = speaker;
        }

        public SpeakerInfo2 getSpeaker() {
            return speaker;
        }

        public void setStartVolume(int startVolume) {
            this.startVolume = startVolume;
        }

        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }

        public int getStartVolume() {
            return startVolume;
        }

        public boolean isDragging() {
            return dragging;
        }
    }

    /**
     * Handles mute, volume and channel messages from speakers. The work is moved to the UI thread
     * because it touches the adapter and views, and it is skipped once the activity reference is
     * gone.
     */
    private AsyncSocketManager.MessageCallback routeListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object message) {
            if (mActivityReference == null || mActivityReference.get() == null)
                return;

            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any incoming message counts as activity and restarts the 5 s auto-dismiss
                    // countdown.
                    if (hideHandler != null && hideRunnable != null) {
                        hideHandler.removeCallbacks(hideRunnable);
                        hideHandler.postDelayed(hideRunnable, hideDelayMs);
                    }

                    if (message instanceof VolumeChangeResponse) {
                        final VolumeChangeResponse response = (VolumeChangeResponse) message;

                        // With several entries, the matching entry is found by host address only,
                        // ignoring the port. Its volume is taken only if no row is being dragged,
                        // no local change or group write happened in the last 600 ms, and the
                        // group bar is not pressed.
                        if (speakerEntries.size() != 1) {
                            for (SpeakerEntry e : speakerEntries) {
                                long throttle = isAnySpeakerDragging() ? 0 : throttleMs;
                                if (!e.getSpeaker().address.getAddress().equals(address.getAddress()))
                                    continue;
                                else if (hasRecentLocalChange(throttle) || isAnySpeakerDragging())
                                    continue;
                                else if (hasRecentRemoteUpdate(throttleMs) || groupVolumeBar.isPressed())
                                    continue;

                                // An accepted volume reply also clears that speaker's mute flag,
                                // recomputes the group bar and re-broadcasts the new volume.
                                e.getSpeaker().volume = response.getVolume();
                                e.getSpeaker().mute = false;

                                speakerAdapter.notifyDataSetChanged();
                                updateGroupVolume();
                                broadcastVolumeUpdate(e.getSpeaker().deviceUuid, response.getVolume());
                                break;
                            }
                        } else {
                            // With one entry, only replies whose full socket address equals the
                            // selected route's are accepted, and they are ignored while the bar is
                            // pressed or within 600 ms of a local change.
                            if (address.equals(getSelectedRouteSocketAddress())) {
                                if (!groupVolumeBar.isPressed() && !hasRecentLocalChange(throttleMs)) {
                                    groupVolumeBar.setProgress(response.getVolume());
                                    speakerEntries.get(0).getSpeaker().volume = response.getVolume();
                                    speakerEntries.get(0).getSpeaker().mute = false;

                                    broadcastVolumeUpdate(speakerEntries.get(0).getSpeaker().deviceUuid, response.getVolume());
                                }
                            }
                        }
                    } else if (message instanceof MuteChangeResponse) {
                        final MuteChangeResponse response = (MuteChangeResponse) message;
                        // Mute and channel replies are matched on the full socket address, port
                        // included, unlike the multi-speaker volume branch.
                        for (SpeakerEntry e : speakerEntries) {
                            if (e.getSpeaker().address.equals(address)) {
                                e.getSpeaker().mute = response.getMute();
                                break;
                            }
                        }
                        speakerAdapter.notifyDataSetChanged();
                    } else if (message instanceof SpeakerChannelChangeResponse) {
                        SpeakerChannelChangeResponse response = (SpeakerChannelChangeResponse) message;
                        for (SpeakerEntry e : speakerEntries) {
                            if (e.getSpeaker().address.equals(address)) {
                                e.getSpeaker().channel = response.getChannel();
                                break;
                            }
                        }
                        speakerAdapter.notifyDataSetChanged();
                    }
                    // Runs after every handled message type so the group mute icon follows any
                    // change.
                    updateMuteButton();
                }
            });
        }
    };

    @Override
    public void onRouteAdded(MusicFlowRoute route) {
        addToList(route);
    }

    @Override
    public void onRouteRemoved(MusicFlowRoute route) {
        // Removes the route through the base class first, then drops its rows on the UI thread,
        // which may close the dialog if none remain.
        removeFromList(route);
        removeRouteEntries(route);
    }

    @Override
    public void onRouteUnselected(MusicFlowRoute route) {

    }

    @Override
    public void onRouteSelected(MusicFlowRoute route) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The route map is refreshed before the selected address is read, and that address decides
        // which speaker leads the list in rebuildSpeakerList.
        refreshRouteMap();
        selectedAddress = getSelectedRouteAddress();

        // The fragment instance, with its listeners and entries, is kept across configuration
        // changes, so it registers only once.
        setRetainInstance(true);
        registerSocketMessagesListener(volumeMessageTypes, routeListener);
        MediaRouteService.addRouteListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the same array and listener objects used in onCreate.
        unregisterSocketMessagesListener(volumeMessageTypes, routeListener);
        MediaRouteService.removeRouteListener(this);
    }

    @Override
    public void onStart() {
        // Starts the 5 s auto-dismiss countdown whenever the dialog becomes visible again.
        if (hideHandler != null && hideRunnable != null) {
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler.postDelayed(hideRunnable, hideDelayMs);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void refreshView() {
        // Rows are not rebound within 150 ms of a local change, which keeps an in-progress move
        // from being overdrawn. The mute button is always updated.
        if (!hasRecentLocalChange(shortDelayMs)) {
            speakerAdapter.notifyDataSetChanged();
        }
        updateMuteButton();
    }

    @Override
    protected void updateSpeakerList(final UUID deviceUuid, final InetSocketAddress address, final ProductInfoResponse productInfo) {
        if (mActivityReference == null || mActivityReference.get() == null)
            return;

        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Non-bridge devices are updated in place or added and trigger a rebuild. Any
                // successful registered reply, bridges included, refreshes the view.
                if (productInfo.isResultOk() && productInfo.isRegistered()) {
                    if (!productInfo.isBridge()) {
                        boolean exist = false;
                        for (SpeakerInfo2 speaker : mSpeakerInfoList) {
                            if (speaker.deviceUuid.equals(deviceUuid)) {
                                exist = true;
                                speaker.updateFromResponse(productInfo);
                                break;
                            }
                        }
                        if (!exist) {
                            SpeakerInfo2 speaker = new SpeakerInfo2(deviceUuid, productInfo, address);
                            mSpeakerInfoList.add(speaker);
                            rebuildSpeakerList();
                        }
                    }

                    refreshView();
                }
            }
        });
    }
}
