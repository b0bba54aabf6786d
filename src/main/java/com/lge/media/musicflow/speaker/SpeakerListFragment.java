/*
 * Shows the discovered speakers as a list with one row per individual speaker or group master, and
 * nests each group's slaves in a per-row list. Speaker state lives in the static synchronized
 * speakerList, which route callbacks, socket message callbacks and product-info replies change;
 * each change calls scheduleListUpdate, which posts refreshSpeakerListTask to the main thread to
 * rebuild the adapter and switch the empty-state layouts. Taps on rows and buttons select routes,
 * send playback commands or open dialogs. Dialog results come back through onActivityResult, which
 * builds and sends grouping, surround and function requests. onStart registers the listeners and
 * starts a timed search, and onStop unregisters them.
 */
package com.lge.media.musicflow.speaker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.navigation.NavigationDialog;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyPlayer;
import com.lge.media.musicflow.playback.PlaybackService;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.bleseamless.SpeakerModel;
import com.lge.media.musicflow.route.model.AlarmStateRequest;
import com.lge.media.musicflow.route.model.AlarmStateResponse;
import com.lge.media.musicflow.route.model.ContentsProviderInfoRequest;
import com.lge.media.musicflow.route.model.ContentsProviderInfoResponse;
import com.lge.media.musicflow.route.model.DefaultResponse;
import com.lge.media.musicflow.route.model.FunctionInfoRequest;
import com.lge.media.musicflow.route.model.FunctionInfoResponse;
import com.lge.media.musicflow.route.model.FunctionSetRequest;
import com.lge.media.musicflow.route.model.GroupInfo.Delete;
import com.lge.media.musicflow.route.model.GroupInfo.DeleteItem;
import com.lge.media.musicflow.route.model.GroupInfo.GroupItem;
import com.lge.media.musicflow.route.model.GroupInfo.GroupSet;
import com.lge.media.musicflow.route.model.GroupInfo.Master;
import com.lge.media.musicflow.route.model.GroupInfo.Slave;
import com.lge.media.musicflow.route.model.GroupInfo.SlaveItem;
import com.lge.media.musicflow.route.model.GroupDestroyRequest;
import com.lge.media.musicflow.route.model.GroupSetRequest;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.PlayCmdRequest;
import com.lge.media.musicflow.route.model.PlayInfoRequest;
import com.lge.media.musicflow.route.model.PlayInfoResponse;
import com.lge.media.musicflow.route.model.PlaylistTransResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.SurroundDestroyRequest;
import com.lge.media.musicflow.route.model.SurroundSetRequest;
import com.lge.media.musicflow.route.model.VolumeSetRequest;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives route added, removed, selected and unselected events from MediaRouteService while
 * started, because onStart adds it as a route listener and onStop removes it.
 */
public class SpeakerListFragment extends SpeakerRouteFragment implements
        MediaRouteService.RouteListener {

    /**
     * The same array is passed both to registerSocketMessagesListener in onStart and to
     * unregisterSocketMessagesListener in onStop, so a type added here is covered by both calls;
     * socketMessageCallback handles the responses for these types.
     */
    private static final RouteMessageType[] MESSAGE_TYPES = {
            RouteMessageType.FUNC_INFO,
            RouteMessageType.PLAY_INFO,
            RouteMessageType.PLAY_INFO_REQ,
            RouteMessageType.PRODUCT_INFO,
            RouteMessageType.CP_INFO_REQ,
            RouteMessageType.FUNC_INFO_REQ,
            RouteMessageType.PLAYLIST_TRANS_REQ,
            RouteMessageType.C4A_TOS_GET,
            RouteMessageType.ALARM_STATE_NOTI
    };

    /**
     * Intent action sent by sendRefreshBroadcast, limited to this app's own package through
     * setPackage.
     */
    private static final String REFRESH_SPEAKERS_ACTION = "com.lge.media.musicflow.refresh_devices";
    /**
     * Extra key for the UUID strings of all known routes; the extra is attached only when the
     * route map is non-empty.
     */
    private static final String REFRESH_SPEAKERS_UUID_LIST = "com.lge.media.musicflow.uuid_list";
    private static final String TAG = "SpeakerListFragment";

    /**
     * Static, so the list outlives a single fragment view and is shared by every instance;
     * iteration that removes entries runs inside synchronized (speakerList), and read loops work
     * on a new ArrayList copy.
     */
    private static List<SpeakerInfo2> speakerList = Collections.synchronizedList(new ArrayList<SpeakerInfo2>());

    public Button goToWifiSettingsButton;
    public Button goToSpeakerRegisterButton;
    public View wifiNotConnectedLayout;
    public View speakerListNotConnectedLayout;
    public TextView registerLinkText;

    private SpeakerAdapter speakerAdapter;
    private RecyclerView speakerRecyclerView;
    private MenuItem addSpeakerMenuItem;
    private View rootView;
    /**
     * Fallback function id used when the function dialog result carries no "selected_function"
     * extra.
     */
    private final int defaultFunction = 0;
    /**
     * Adapter row of the last group, function or channel click; onActivityResult reads it to find
     * the speaker the dialog was opened for, so it refers to the row order at the time of the
     * click.
     */
    private int selectedPosition = 0;
    /**
     * Number of search timeouts so far; onStart, the refresh menu item and the give-up branch of
     * searchTimeoutTask reset it to zero.
     */
    private int searchRetryCount = 0;
    /**
     * True from startSearch until searchTimeoutTask gives up; while it is true, the refresh menu
     * item is ignored.
     */
    private boolean searching = false;

    /**
     * Created on the thread that constructs the fragment, and used only to post and cancel
     * searchTimeoutTask.
     */
    private Handler handler = new Handler();
    /**
     * Runs 3000 ms after startSearch. The count goes to 1, 2 and 3 on the first three timeouts,
     * and each of them re-broadcasts while hasSpeakersWithBridge() is false; the fourth timeout,
     * or any earlier one where that check is true, shows the not-connected text and the register
     * button and stops searching.
     */
    private Runnable searchTimeoutTask = new Runnable() {
        @Override
        public void run() {
            searchRetryCount++;
            if (searchRetryCount <= 3 && !hasSpeakersWithBridge()) {
                sendRefreshBroadcast();
            } else {
                registerLinkText.setText(R.string.speaker_not_connected);
                // Only for a Danish default locale, the register button text is shrunk to 14sp
                // before the button is shown.
                if (Locale.getDefault().getISO3Language().equals("dan")) {
                    goToSpeakerRegisterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
                goToSpeakerRegisterButton.setVisibility(View.VISIBLE);
                setProgressBarVisibility(false);
                searching = false;
                searchRetryCount = 0;
            }
        }
    };

    /**
     * Holds the views of one item_speaker_list row; bindSpeakerItem fills them and sets their
     * listeners on each bind.
     */
    private static final class SpeakerViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView iconView;
        ImageButton groupingButton;
        ImageButton functionButton;
        ImageButton channelButton;
        ImageButton playButton;
        ImageButton pauseButton;
        ImageButton stopButton;
        View nowPlayingView;
        ViewGroup itemRoot;
        ViewGroup groupLayout;
        ViewGroup speakerInfoLayout;
        TextView trackTitleText;
        TextView trackInfoText;
        ImageView coverArtView;

        RecyclerView slaveList;
        ImageButton googleCastIcon;

        public SpeakerViewHolder(View view) {
            super(view);
            this.nameText = (TextView) view.findViewById(R.id.list_item_speaker_name);
            this.iconView = (ImageView) view.findViewById(R.id.list_item_speaker_icon);
            this.groupingButton = (ImageButton) view.findViewById(R.id.list_item_grouping_button);
            this.functionButton = (ImageButton) view.findViewById(R.id.list_item_function_button);
            this.channelButton = (ImageButton) view.findViewById(R.id.list_item_channel_button);
            this.googleCastIcon = (ImageButton) view.findViewById(R.id.list_item_google_cast_icon);
            this.nowPlayingView = view.findViewById(R.id.item_master_now_playing);
            this.playButton = (ImageButton) view.findViewById(R.id.list_master_item_playback_play_control);
            this.pauseButton = (ImageButton) view.findViewById(R.id.list_master_item_playback_pause_control);
            this.stopButton = (ImageButton) view.findViewById(R.id.list_master_item_playback_stop_control);
            this.itemRoot = (ViewGroup) view.findViewById(R.id.item_list_group_root);
            this.groupLayout = (ViewGroup) view.findViewById(R.id.group_layout);
            this.speakerInfoLayout = (ViewGroup) view.findViewById(R.id.layout_speaker_info);
            this.trackTitleText = (TextView) view.findViewById(R.id.list_master_item_playback_track_title);
            this.trackInfoText = (TextView) view.findViewById(R.id.list_master_item_playback_track_info);
            this.coverArtView = (ImageView) view.findViewById(R.id.list_master_item_playback_cover_art);

            this.slaveList = (RecyclerView) view.findViewById(R.id.list_item_slave_list);

            // The slave layout inside the row stays hidden, because slaves are shown through the
            // nested slaveList instead; the Google Cast icon starts hidden, and bindSpeakerItem
            // sets its visibility per speaker.
            View surroundLayout = view.findViewById(R.id.list_item_slave_layout);
            DeviceUtils.setVisible(surroundLayout, false);
            DeviceUtils.setHidden(googleCastIcon);
        }
    }

    /**
     * Holds the views of one item_speaker_list_slave row, which bindSlaveItem fills for a single
     * slave of a group.
     */
    private static final class SlaveViewHolder extends RecyclerView.ViewHolder {
        ImageView speakerIcon;
        TextView speakerNameText;
        ImageView channelIcon;
        ImageView slaveGoogleCastIcon;
        View childRoot;

        public SlaveViewHolder(View view) {
            super(view);
            this.speakerIcon = (ImageView) view.findViewById(R.id.list_item_speaker_icon);
            this.speakerNameText = (TextView) view.findViewById(R.id.list_item_speaker_name);
            this.channelIcon = (ImageView) view.findViewById(R.id.list_item_channel_icon);
            this.slaveGoogleCastIcon = (ImageView) view.findViewById(R.id.list_item_google_cast_icon);
            this.childRoot = view.findViewById(R.id.item_list_child_root);
        }
    }

    /**
     * Turns speakerList into rows: the keys of speakerGroups, in insertion order, are the rows,
     * and the values are the slaves shown under each row.
     */
    private class SpeakerAdapter extends RecyclerView.Adapter {

        /**
         * Keeps insertion order, so the sort done in setSpeakers becomes the row order; rows with
         * no slaves are stored with a null value list.
         */
        private org.springframework.util.LinkedMultiValueMap<SpeakerInfo2, SpeakerInfo2> speakerGroups = new org.springframework.util.LinkedMultiValueMap<>();

        /**
         * Passes a copy, so sorting inside setSpeakers does not reorder the shared static
         * speakerList.
         */
        public SpeakerAdapter(List<SpeakerInfo2> speakerList) {
            setSpeakers(new ArrayList<>(speakerList));
        }

        /**
         * Handles a tap on a row header or a slave row. A TX master toggles its TX mode. An
         * unselected speaker route is selected. Tapping the route that is already selected returns
         * playback to the phone's default route.
         */
        private void onSpeakerSelected(int position, View view) {
            final SpeakerInfo2 speaker = getSpeaker(position);
            if (speaker.role == ProductInfoResponse.Role.TX_MASTER) {
                // Toggle TX mode for this group
                speaker.txSelected ^= true;
                // A TX master is driven through the phone's default route rather than a speaker
                // route, so the default route is selected whether TX mode is turned on or off.
                MediaRouteService.resetRouteChangeFlags();
                MediaRouteService.clearLastRouteId();
                getMediaRouter().getDefaultRoute().select();
                scheduleListUpdate();
                // Turning TX mode off sets the source back to DLNA and hides the sliding pane;
                // turning it on shows the TX view, pauses local playback if it is playing, and
                // shows the TX alert.
                if (!speaker.txSelected) {
                    PlaybackService2.setSourceType(SourceType.DLNA);
                    mActivityReference.get().hideSlidingUpPane();
                } else {
                    mActivityReference.get().setTXView(speaker.functionType, speaker.groupId);
                    PlaybackService playbackService = MediaBaseActivity.getPlaybackService();
                    if (playbackService != null && playbackService.isPlaying()) {
                        playbackService.pause();
                    }
                    showTxAlertDialog();
                }
                return;
            }

            // A speaker whose UUID has no route in the map, such as one that has just gone away,
            // only triggers a list refresh.
            MusicFlowRoute route = getMediaRouteMap().get(speaker.deviceUuid);
            if (route == null) {
                scheduleListUpdate();
                return;
            }
            if (!route.isSelected()) {
                // Looks up the MediaRouter route whose id equals this route's id and selects it at
                // the first match, applying the speaker's function; if nothing matches, no route
                // is selected, but TX flags are still cleared below.
                for (MediaRouter.RouteInfo info : getMediaRouter().getRoutes()) {
                    if (route.getRouteId().equals(info.getId())) {
                        MediaRouteService.resetRouteChangeFlags();
                        getMediaRouter().selectRoute(info);
                        PlaybackService2.setFunction(speaker.functionType, false);
                        // announceForAccessibility exists from API 16 on, so the spoken "selected"
                        // label is skipped on older devices.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            view.announceForAccessibility(getString(R.string.label_selected,
                                    buildLinkedLabel(info.getName(), position)));
                        }
                        break;
                    }
                }
                // Selecting a speaker route clears txSelected on every TX master, so no TX group
                // still looks selected next to the new route.
                for (SpeakerInfo2 info : speakerList) {
                    if (info.role == ProductInfoResponse.Role.TX_MASTER) {
                        info.txSelected = false;
                    }
                }
                return;
            }

            // The selected speaker was tapped again: return playback to the phone
            MediaRouteService.resetRouteChangeFlags();
            MediaRouteService.clearLastRouteId();
            selectDefaultRoute();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.announceForAccessibility(getString(R.string.label_selected,
                        getString(R.string.navigation_music_library_local_phone)));
            }
        }

        /**
         * Toggles playback on the row's master based on the cached playState. PLAY sends PAUSE.
         * PAUSE, STOP or FULL_STOP sends PLAY unless the service account has expired. Any other
         * state sends nothing. The bounds check compares against speakerList size, not the row
         * count.
         */
        private void onPlayPauseClicked(int position) {
            MusicFlowRoute route = null;
            SpeakerInfo2 speaker = null;
            if (position < speakerList.size()) {
                speaker = getSpeaker(position);
                if (speaker != null) {
                    // When the master belongs to a group where some route is in Google Cast mode,
                    // this selects it first, before its route is looked up for the command.
                    selectMasterRoute(speaker);
                    route = getMediaRouteMap().get(speaker.deviceUuid);
                }
            }
            if (route == null) {
                return;
            }
            InetSocketAddress address = route.getSocketAddress();
            if (speaker.playState == PlaybackState.PLAY.code) {
                AsyncSocketManager.getInstance().send(address, new PlayCmdRequest(PlayCmdRequest.PlayCtrl.PAUSE));
            } else if (speaker.playState == PlaybackState.PAUSE.code
                    || speaker.playState == PlaybackState.STOP.code
                    || speaker.playState == PlaybackState.FULL_STOP.code) {
                if (checkServiceAccountExpired()) {
                    return;
                }
                // With a current track of cp type 3, playback restarts through RhapsodyPlayer
                // instead of a PLAY command to the speaker.
                if (PlaybackService2.getCurrentTrack() != null && PlaybackService2.getCurrentTrack().getMediaSubType() == 3) {
                    RhapsodyPlayer.playRestart();
                    return;
                }
                AsyncSocketManager.getInstance().send(address, new PlayCmdRequest(PlayCmdRequest.PlayCtrl.PLAY));
            }
        }

        /**
         * Sends STOP to the row's route; bindSpeakerItem hides the stop button, and only the ALARM
         * case of bindSpeakerInfo shows it again.
         */
        private void onStopClicked(int position) {
            MusicFlowRoute route = null;
            SpeakerInfo2 speaker;
            if (position < speakerList.size() && (speaker = getSpeaker(position)) != null) {
                route = getMediaRouteMap().get(speaker.deviceUuid);
            }
            if (route != null) {
                AsyncSocketManager.getInstance().send(route.getSocketAddress(),
                        new PlayCmdRequest(PlayCmdRequest.PlayCtrl.STOP));
            }
        }

        /**
         * Decides whether the grouping dialog may open. With a single speaker or
         * groupingUnavailable, the unavailable dialog opens. A TX master goes straight to the
         * dialog. A surround master first asks to destroy surround. Outdated speakers get the
         * update alert. A modelType 5 speaker in Google Cast mode is refused. The dialog result
         * returns with request code 103.
         */
        private void onGroupClicked(int position) {
            selectedPosition = position;
            final SpeakerInfo2 speaker = getSpeaker(position);
            if (speaker == null) {
                return;
            }
            selectMasterRoute(speaker);
            if (speakerList.size() == 1 || speaker.groupingUnavailable) {
                GroupingUnavailableDialog.newInstance()
                        .show(mActivityReference.get().getSupportFragmentManager(), "");
                return;
            }

            GroupingDialogFragment groupingDialog;
            if (speaker.role == ProductInfoResponse.Role.TX_MASTER) {
                groupingDialog = GroupingDialogFragment.newInstance(speaker.deviceUuid, speakerList, speaker.albumArt,
                        speaker.artist, speaker.title);
            } else {
                if (speaker.role == ProductInfoResponse.Role.SURROUND_MASTER) {
                    showConfirmDialog(speaker, getString(R.string.surround_channel_destroy_for_group_setting));
                    return;
                }
                if (UpdateVersionCheckAPI.needToUpdateSpeakers("4.910.41121.C", false)) {
                    showUpdateAlertDialog(true);
                    return;
                }
                if (speaker.modelType == 5 && speaker.functionType == SourceType.C4A.id) {
                    showGroupNotSupportedDialog();
                    return;
                }
                groupingDialog = GroupingDialogFragment.newInstance(speaker.deviceUuid, speakerList, speaker.albumArt,
                        speaker.artist, speaker.title);
            }
            // Request code 103 is matched in onActivityResult together with 110, the channel
            // dialog, to build the grouping request.
            groupingDialog.setTargetFragment(SpeakerListFragment.this, 103);
            groupingDialog.show(mActivityReference.get().getSupportFragmentManager(),
                    "grouping_dialog");
        }

        /**
         * Opens the function picker with the speaker's supported functions, current function and
         * model; its result comes back as request code 102, and onActivityResult sends a
         * FunctionSetRequest to the route of selectedPosition.
         */
        private void onFunctionClicked(int position) {
            selectedPosition = position;
            final SpeakerInfo2 speaker = getSpeaker(position);
            if (speaker != null) {
                selectMasterRoute(speaker);
                FunctionSelectDialog functionDialog = FunctionSelectDialog.newInstance(
                        speaker.functionList, speaker.functionType, speaker.modelNumber);
                functionDialog.setTargetFragment(SpeakerListFragment.this, 102);
                functionDialog.show(mActivityReference.get().getSupportFragmentManager(),
                        "function_selection_dialog");
            }
        }

        /**
         * The channel button acts by role. A surround master asks to destroy surround. A group
         * master asks to destroy the group. Any other speaker may start a surround setup if enough
         * free speakers exist.
         */
        private void onChannelClicked(int position) {
            selectedPosition = position;
            final SpeakerInfo2 speaker = getSpeaker(selectedPosition);
            if (speaker == null) {
                return;
            }
            selectMasterRoute(speaker);
            if (speaker.role == ProductInfoResponse.Role.SURROUND_MASTER) {
                showConfirmDialog(speaker, getString(R.string.surround_channel_destroy));
            } else if (speaker.role == ProductInfoResponse.Role.MASTER) {
                showDestroyGroupDialog(speaker);
            } else {
                // Count the ungrouped individual speakers that may become surround channels
                int available = 0;
                for (SpeakerInfo2 info : speakerList) {
                    if (info.groupId == 0 && info.modelType != 2
                            && info.role == ProductInfoResponse.Role.INDIVIDUAL) {
                        available++;
                    }
                }
                // With one or no free individual speaker the not-ready dialog shows; with two or
                // more, the speaker version check runs next, and then the channel dialog opens
                // with request code 110.
                if (available < 2) {
                    showSurroundNotReadyDialog();
                } else if (UpdateVersionCheckAPI.needToUpdateSpeakers("4.910.41121.C", false)) {
                    showUpdateAlertDialog(true);
                } else {
                    SurroundChannelDialog channelDialog = SurroundChannelDialog.newInstance(speaker.deviceUuid, speakerList);
                    channelDialog.setTargetFragment(SpeakerListFragment.this, 110);
                    channelDialog.show(mActivityReference.get().getSupportFragmentManager(),
                            "channel_dialog");
                }
            }
        }

        /**
         * Inflates one top-level row; the single view type ignores viewType.
         */
        public SpeakerViewHolder createSpeakerViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_speaker_list, parent, false);

            return new SpeakerViewHolder(view);
        }

        /**
         * Copies the keys to an array on each call, so it costs time in proportion to the row
         * count; a position past the last row throws ArrayIndexOutOfBoundsException, which
         * joinGroup and onActivityResult catch.
         */
        public SpeakerInfo2 getSpeaker(int position) {
            return speakerGroups.keySet().toArray(new SpeakerInfo2[0])[position];
        }

        /**
         * slavePosition indexes only the slaves not marked removed, the same ones getLinkedCount
         * counts.
         */
        public SpeakerInfo2 getSlaveSpeaker(int groupPosition, int slavePosition) {
            // Because of short-circuit evaluation, index only advances for slaves not marked
            // removed. For example, slaves [A removed, B, C] with slavePosition 1: A is skipped, B
            // takes index 0 and C index 1, so C is returned.
            int index = 0;
            for (SpeakerInfo2 slave : speakerGroups.get(getSpeaker(groupPosition))) {
                if (!slave.removed && index++ == slavePosition) {
                    return slave;
                }
            }
            // Reached when the group has fewer visible slaves than slavePosition + 1.
            throw new ArrayIndexOutOfBoundsException(slavePosition);
        }

        /**
         * Counts the slaves not marked removed, and returns 0 for rows stored with a null slave
         * list; this count sizes the nested slave list and decides whether a row is shown
         * expanded.
         */
        public int getLinkedCount(int position) {
            final SpeakerInfo2 speaker = getSpeaker(position);
            List<SpeakerInfo2> slaves = speakerGroups.get(speaker);

            int linked = 0;
            if (slaves != null) {

                for (SpeakerInfo2 slave : slaves) {
                    if (!slave.removed) {
                        linked++;
                    }
                }
            }
            return linked;
        }

        /**
         * Builds a spoken label such as "Kitchen, <linked device text>, Den, Hall" from the prefix
         * and the names of the visible slaves; the linked-device text is appended even when the
         * row has no slaves.
         */
        public String buildLinkedLabel(String prefix, int position) {
            final SpeakerInfo2 speaker = getSpeaker(position);
            List<SpeakerInfo2> slaves = speakerGroups.get(speaker);
            StringBuilder label = new StringBuilder(prefix);
            label.append(", ");
            label.append(getString(R.string.label_linked_device));
            if (slaves != null) {
                for (SpeakerInfo2 slave : slaves) {
                    if (!slave.removed) {
                        label.append(", ");
                        label.append(slave.name);
                    }
                }
            }
            return label.toString();
        }

        synchronized public void addVirtualMasters() {
            List<SpeakerInfo2> virtualMasters = new ArrayList<SpeakerInfo2>();
            for (SpeakerInfo2 speaker : speakerList) {
                switch (speaker.role) {
                    case SURROUND_SLAVE:
                    case SLAVE:
                        boolean foundVirtual = false;
                        // Check virtual masters
                        for (SpeakerInfo2 virtual : virtualMasters) {
                            if (speaker.groupId == virtual.groupId) {
                                foundVirtual = true;
                                break;
                            }
                        }
                        if (foundVirtual) {
                            continue;
                        }
                        boolean foundMaster = false;
                        // Check master speakers
                        for (SpeakerInfo2 master : speakerList) {
                            if (master.role == ProductInfoResponse.Role.MASTER
                                    || master.role == ProductInfoResponse.Role.SURROUND_MASTER
                                    || master.role == ProductInfoResponse.Role.TX_MASTER) {
                                if (speaker.groupId == master.groupId) {
                                    foundMaster = true;
                                    break;
                                }
                            }
                        }
                        if (!foundMaster) {
                            SpeakerInfo2 virtualMaster = null;
                            if (speaker.groupId >= 256 && speaker.groupId <= 300) {
                                // BluRay
                                virtualMaster = new SpeakerInfo2(speaker.groupId, SourceType.BLURAY.id, getActivity());
                            } else if (speaker.groupId >= 301 && speaker.groupId <= 350) {
                                // Home Theater
                                virtualMaster = new SpeakerInfo2(speaker.groupId, SourceType.HOME_THEATER.id, getActivity());
                            } else if (speaker.groupId >= 351 && speaker.groupId <= 400) {
                                // SoundPlate
                                virtualMaster = new SpeakerInfo2(speaker.groupId, SourceType.SOUND_PLATE.id, getActivity());
                            } else if (speaker.groupId >= 401 && speaker.groupId <= 450) {
                                // SoundBar
                                virtualMaster = new SpeakerInfo2(speaker.groupId, SourceType.SOUND_BAR.id, getActivity());
                            } else {
                                break;
                            }
                            if (PlaybackService2.isActive()
                                    && virtualMaster.groupId == PlaybackService2.getGroupId()) {
                                virtualMaster.txSelected = true;
                            }
                            virtualMasters.add(virtualMaster);
                        }
                        break;
                }
            }
            speakerList.addAll(virtualMasters);
        }

        /**
         * Used for functions without track playback: it hides the artist line and the play and
         * pause buttons, and loads the function's icon resource as the cover art.
         */
        public void bindFunctionIcon(TextView trackInfoText, ImageView coverArtView,
                                     ImageButton playButton, ImageButton pauseButton, int selectedFunctionIcon) {
            trackInfoText.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            Picasso.with(mActivityReference.get()).load(selectedFunctionIcon).fit().into(coverArtView);
        }

        /**
         * Fills the now-playing area from the speaker's function. DLNA and CP show track data with
         * play or pause. C4A shows a fixed Google Cast title. Optical, HDMI, alarm and other
         * inputs show the function title and icon. The artist text is set for every case.
         */
        public void bindSpeakerInfo(TextView trackTitleText, TextView trackInfoText, ImageView coverArtView,
                                    ImageButton playButton, ImageButton pauseButton, ImageButton stopButton,
                                    int position) {
            final SpeakerInfo2 speaker = getSpeaker(position);
            String title = speaker.title;
            String artist = speaker.artist;
            int selectedFunctionIcon;
            final SourceType function = SourceType.fromId(speaker.functionType);
            final Picasso loader;

            boolean hasMoreThanTwoInputs;
            switch (function) {
                case DLNA:
                case CP:
                    trackInfoText.setVisibility(View.VISIBLE);
                    // The pause button shows while the speaker reports PLAY, and the play button
                    // shows for any other state; each gets a description with the linked label and
                    // the action.
                    if (speaker.playState == PlaybackState.PLAY.code) {
                        pauseButton.setVisibility(View.VISIBLE);
                        pauseButton.setContentDescription(buildLinkedLabel(speaker.name, position) + "," + getString(R.string.label_pause));
                        playButton.setVisibility(View.GONE);
                    } else {
                        pauseButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setContentDescription(buildLinkedLabel(speaker.name, position) + "," + getString(R.string.label_play));
                    }
                    // A null or blank album art URL loads the default art; otherwise the trimmed
                    // URL loads, with the default art as both placeholder and error image.
                    if (speaker.albumArt == null || speaker.albumArt.trim().isEmpty()) {
                        loader = Picasso.with(mActivityReference.get());
                        selectedFunctionIcon = R.drawable.ic_panel_album_art_default;
                        loader.load(selectedFunctionIcon).fit().into(coverArtView);

                    } else {
                        loader = Picasso.with(mActivityReference.get());
                        final String albumArtUrl = speaker.albumArt.trim();
                        loader.load(albumArtUrl)
                                .placeholder(R.drawable.ic_panel_album_art_default)
                                .error(R.drawable.ic_panel_album_art_default).fit().into(coverArtView);
                    }
                    break;
                case C4A:
                    // The title is replaced with the Google Cast text; the artist keeps whatever
                    // the PlayInfo handler stored, such as the casting app's name.
                    title = getResources().getString(R.string.google_cast_title);
                    trackInfoText.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    selectedFunctionIcon = R.drawable.speaker_function_googlecast;
                    Picasso.with(mActivityReference.get()).load(selectedFunctionIcon).fit().into(coverArtView);
                    break;
                case OPTICAL1:
                case OPTICAL2:
                    // The title wording depends on how many optical inputs the speaker supports.
                    // updateTitleForModel has to run before getNewTitleRes.
                    hasMoreThanTwoInputs = ProductInfoResponse.hasMoreThanTwoOptical(getSpeaker(position).functionList);
                    function.updateTitleForModel(hasMoreThanTwoInputs,
                            getSpeaker(position).modelNumber);
                    title = getString(function.getNewTitleRes(getSpeaker(position).modelNumber));
                    selectedFunctionIcon = function.speakerIconRes;
                    bindFunctionIcon(trackInfoText, coverArtView, playButton, pauseButton, selectedFunctionIcon);
                    break;
                case HDMI1:
                case HDMI2:
                case HDMI3:
                    // Same as the optical case, but the input count comes from the speaker's HDMI
                    // functions.
                    hasMoreThanTwoInputs = ProductInfoResponse.hasMoreThanTwoHDMI(getSpeaker(position).functionList);
                    function.updateTitleForModel(hasMoreThanTwoInputs,
                            getSpeaker(position).modelNumber);
                    title = getString(function.getNewTitleRes(getSpeaker(position).modelNumber));
                    selectedFunctionIcon = function.speakerIconRes;
                    bindFunctionIcon(trackInfoText, coverArtView, playButton, pauseButton, selectedFunctionIcon);
                    break;
                case ALARM:
                    title = getString(function.getNewTitleRes(getSpeaker(position).modelNumber));
                    selectedFunctionIcon = function.speakerIconRes;
                    // ALARM is the only case that shows the stop button; bindSpeakerItem hides it
                    // before calling here, so a recycled row does not keep a stop button from an
                    // earlier bind.
                    stopButton.setVisibility(View.VISIBLE);
                    bindFunctionIcon(trackInfoText, coverArtView, playButton, pauseButton, selectedFunctionIcon);
                    break;
                default:
                    title = getString(function.getNewTitleRes(getSpeaker(position).modelNumber));
                    selectedFunctionIcon = function.speakerIconRes;
                    bindFunctionIcon(trackInfoText, coverArtView, playButton, pauseButton, selectedFunctionIcon);
                    break;
            }

            // The artist text is set even where a case above has made the track info line
            // invisible.
            trackTitleText.setText(title);
            trackInfoText.setText(artist);

            // When the title is the "select a song" placeholder, which the PlayInfo handler sets
            // when title and artist are both empty, the description adds a hint that names the
            // speaker.
            if (getString(R.string.select_song_to_play).equals(title)) {
                trackTitleText.setContentDescription(title + ","
                        + getString(R.string.label_oepn_music_popup, speaker.name));
            } else {
                trackTitleText.setContentDescription(title);
            }
        }

        /**
         * Binds one row. A row counts as selected only when routes exist, and then in one of two
         * ways: it is a TX master with txSelected while playback is active, or its route address
         * equals the selected route's address, in which case its group id is also stored in
         * PlaybackService2. The selection then drives labels, colours, bold text, the icon and the
         * slave list.
         */
        public void bindSpeakerItem(final SpeakerViewHolder holder, final int position) {
            final SpeakerInfo2 speaker = getSpeaker(position);
            boolean isSelected = false;
            if (SpeakerListFragment.getMediaRouteMap().size() > 0) {
                if (speaker.role == ProductInfoResponse.Role.TX_MASTER && PlaybackService2.isActive()
                        && speaker.txSelected) {
                    mActivityReference.get().setTXView(speaker.functionType, speaker.groupId);
                    isSelected = true;
                } else {
                    MusicFlowRoute route = SpeakerListFragment.getMediaRouteMap().get(speaker.deviceUuid);
                    if (route != null && route.getAddress().equals(getSelectedRouteAddress())) {
                        PlaybackService2.setGroupId(speaker.groupId);
                        isSelected = true;
                    }
                }
            }

            String speakerName = speaker.name;
            // Rows with visible slaves use the linked label in their descriptions, so screen
            // readers hear the group members.
            if (getLinkedCount(position) > 0) {
                speakerName = buildLinkedLabel(speaker.name, position);
            }

            // Configure selected state
            holder.groupLayout.setContentDescription(isSelected ?
                    getString(R.string.label_selected, speakerName) :
                    getString(R.string.label_unselected, speakerName));
            holder.speakerInfoLayout.setContentDescription(isSelected ?
                    getString(R.string.label_selected, speakerName) :
                    getString(R.string.label_unselected, speakerName));

            if (isSelected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.speakerInfoLayout.announceForAccessibility(
                        getString(R.string.label_selected, speakerName));
            }

            holder.nameText.setText(speaker.name);
            // The model name and the selection state together pick the row icon.
            holder.iconView.setBackgroundResource(ProductModel.getIconResByName(speaker.modelName, isSelected));

            // The listeners capture the bind-time position; refreshSpeakerListTask calls
            // notifyDataSetChanged after every rebuild, so all rows are bound again with their new
            // positions.
            holder.groupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSpeakerSelected(position, holder.groupLayout);
                }
            });

            holder.speakerInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSpeakerSelected(position, holder.speakerInfoLayout);
                }
            });

            holder.groupingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGroupClicked(position);
                }
            });

            holder.functionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFunctionClicked(position);
                }
            });

            holder.channelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChannelClicked(position);
                }
            });

            // A Google Cast master is shown disabled without its buttons
            if (speaker.functionType == SourceType.C4A.id && speaker.role == ProductInfoResponse.Role.MASTER) {
                holder.nameText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.multiroom_disable));
                holder.iconView.setEnabled(false);
                holder.functionButton.setVisibility(View.GONE);
                holder.groupingButton.setVisibility(View.GONE);
                holder.channelButton.setVisibility(View.GONE);
                holder.googleCastIcon.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                        ProductModel.getHighlightColor(isSelected)));
                holder.iconView.setEnabled(true);
                holder.groupingButton.setVisibility(View.VISIBLE);
                holder.googleCastIcon.setVisibility(View.GONE);

                // A TX master has no function button, and only speakers with modelType 2 show the
                // channel (surround) button.
                if (speaker.role == ProductInfoResponse.Role.TX_MASTER) {
                    holder.functionButton.setVisibility(View.GONE);
                } else {
                    holder.functionButton.setVisibility(View.VISIBLE);
                }
                if (speaker.modelType == 2) {
                    holder.channelButton.setVisibility(View.VISIBLE);
                } else {
                    holder.channelButton.setVisibility(View.GONE);
                }

                if (isSelected) {
                    holder.nameText.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.nameText.setTypeface(null, Typeface.NORMAL);
                }
            }

            // Slave list
            SlaveAdapter adapter = new SlaveAdapter(position, isSelected);
            // A new SlaveAdapter is made on every bind with this row's position and selection, so
            // slave rows share the master's selected look.
            adapter.setHasStableIds(true);
            holder.slaveList.setAdapter(adapter);
            holder.slaveList.setLayoutManager(new LinearLayoutManager(getActivity()));
            holder.slaveList.setHasFixedSize(true);
            holder.slaveList.setItemAnimator(null);
            // Swiping left or right removes a slave; onMove returning false and long-press drag
            // turned off leave swipe as the only gesture.
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // For a MASTER row, the swiped slave is marked removed, which hides it from
                    // counts at once, and joinGroup sends the regrouping; for a SURROUND_MASTER
                    // row, the whole surround setup is destroyed, whichever slave was swiped.
                    final SpeakerInfo2 speaker = getSpeaker(position);
                    // The adapter position counts only visible slaves, which is the same indexing
                    // getSlaveSpeaker uses.
                    final int slavePosition = viewHolder.getAdapterPosition();
                    // Remove the swiped slave from the group
                    if (speaker.role == ProductInfoResponse.Role.MASTER) {
                        SpeakerInfo2 removedSpeaker = speakerAdapter.getSlaveSpeaker(position, slavePosition);
                        removedSpeaker.removed = true;
                        joinGroup(position, removedSpeaker);
                    } else if (speaker.role == ProductInfoResponse.Role.SURROUND_MASTER) {
                        sendSurroundRequest(speaker);
                    }
                }
            }).attachToRecyclerView(holder.slaveList);

            // Expand/collapse group layout as necessary
            if (getLinkedCount(position) > 0) {
                // With visible slaves, the row uses the top background, shows the slave list, and
                // turns the group header on instead of the single-speaker header; without slaves
                // it does the reverse. Accessibility focus goes to whichever header is shown.
                holder.itemRoot.setBackgroundResource(R.drawable.speaker_group_bg_top);
                holder.slaveList.setVisibility(View.VISIBLE);
                holder.slaveList.getAdapter().notifyDataSetChanged();

                DeviceUtils.setGone(holder.groupLayout);
                DeviceUtils.setHidden(holder.speakerInfoLayout);

                if (isSelected) {
                    setAccessibilityFocus(holder.groupLayout);
                }
            } else {
                holder.itemRoot.setBackgroundResource(R.drawable.speaker_group_bg);
                holder.slaveList.setVisibility(View.GONE);

                DeviceUtils.setHidden(holder.groupLayout);
                DeviceUtils.setGone(holder.speakerInfoLayout);

                if (isSelected) {
                    setAccessibilityFocus(holder.speakerInfoLayout);
                }
            }

            // Bind playback controls
            holder.nowPlayingView.setOnClickListener(new SpeakerClickListener(position));
            // Play and pause both call onPlayPauseClicked, which picks the command from the cached
            // playState rather than from the button that was pressed.
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayPauseClicked(position);
                }
            });
            holder.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayPauseClicked(position);
                }
            });
            // Hidden before bindSpeakerInfo runs; only the ALARM case turns it back on.
            holder.stopButton.setVisibility(View.GONE);
            holder.stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStopClicked(position);
                }
            });
            // Runs after the selection and visibility setup above, because its cases change the
            // play, pause and stop visibility again.
            bindSpeakerInfo(holder.trackTitleText, holder.trackInfoText, holder.coverArtView,
                    holder.playButton, holder.pauseButton, holder.stopButton, position);

            holder.groupingButton.setContentDescription(getString(R.string.label_group, speakerName));
            holder.functionButton.setContentDescription(getString(R.string.label_functions, speakerName));
            holder.channelButton.setContentDescription(getString(R.string.label_surround, speakerName));
        }

        /**
         * Rebuilds the rows from a list. If there is no media play service, it returns before
         * clearing, and the old rows stay. Speakers are sorted by name, and by UUID string when
         * names are equal; for example, "Den" comes before "Kitchen", and two "Kitchen" speakers
         * are ordered by their UUIDs. Individuals and masters become rows, and slaves are attached
         * to the master with the same groupId.
         */
        synchronized public void setSpeakers(List<SpeakerInfo2> speakers) {
            if (MediaBaseActivity.getMediaPlayService() == null)
                return;

            speakerGroups.clear();
            Collections.sort(speakers, new Comparator<SpeakerInfo2>() {
                public int compare(SpeakerInfo2 speaker1, SpeakerInfo2 speaker2) {
                    String speaker1Id;
                    String speaker2Id;
                    if (speaker1.name.equals(speaker2.name)) {
                        speaker1Id = speaker1.deviceUuid.toString();
                        speaker2Id = speaker2.deviceUuid.toString();
                    } else {
                        speaker1Id = speaker1.name;
                        speaker2Id = speaker2.name;
                    }
                    return speaker1Id.compareTo(speaker2Id);
                }
            });
            for (SpeakerInfo2 speaker : speakers) {
                switch (speaker.role) {
                    case INDIVIDUAL:
                        // Individual speakers are entered with no slave list; getLinkedCount
                        // handles a missing slave list. SLAVE and SURROUND_SLAVE entries never
                        // become rows of their own.
                        speakerGroups.put(speaker, null);
                        break;
                    case TX_MASTER:
                    case SURROUND_MASTER:
                    case MASTER:
                        // Collects the group's SLAVE and SURROUND_SLAVE speakers under this
                        // master; the multimap's add creates the row on the first slave.
                        boolean hasSlave = false;
                        final InetAddress selectedRouteAddress = getSelectedRouteAddress();
                        for (SpeakerInfo2 info : speakers) {
                            if (info.role == ProductInfoResponse.Role.SLAVE
                                    || info.role == ProductInfoResponse.Role.SURROUND_SLAVE) {
                                if (info.groupId == speaker.groupId) {
                                    speakerGroups.add(speaker, info);
                                    hasSlave = true;
                                    final MusicFlowRoute route = getMediaRouteMap().get(info.deviceUuid);
                                    // If a slave's route is the currently selected route,
                                    // selection moves to the group. A TX master, which has no
                                    // route of its own, selects the default route, applies its
                                    // function and sets txSelected; any other master's route is
                                    // selected.
                                    if (route != null && route.getAddress().equals(selectedRouteAddress)) {
                                        MediaRouteService.resetRouteChangeFlags();
                                        if (getMediaRouteMap().get(speaker.deviceUuid) == null) { // Tx_master
                                            MediaRouteService.clearLastRouteId();
                                            getMediaRouter().getDefaultRoute().select();
                                            PlaybackService2.setFunction(speaker.functionType, false);
                                            speaker.txSelected = true;
                                        } else {
                                            getMediaRouter().selectRoute(getMediaRouteMap().get(speaker.deviceUuid).getRouteInfo());
                                        }
                                    }
                                }
                            }
                        }
                        // A master without slaves still gets its own row, but a TX master only
                        // appears when it has at least one slave.
                        if (!hasSlave && speaker.role != ProductInfoResponse.Role.TX_MASTER) {
                            speakerGroups.put(speaker, null);
                        }
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // One row per key, so slaves add no rows at this level.
            return speakerGroups.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the item id, together with setHasStableIds(true) in
            // onCreateView.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSpeakerItem((SpeakerViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSpeakerViewHolder(parent, viewType);
        }

    }

    /**
     * Adapter for the nested slave list of one row; it reads slaves through speakerAdapter on each
     * bind, so it reflects the current groups and removed flags.
     */
    private class SlaveAdapter extends RecyclerView.Adapter {

        private boolean selected;
        private int groupPosition;

        public SlaveAdapter(int groupPosition, boolean isSelected) {
            this.selected = isSelected;
            this.groupPosition = groupPosition;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // The number of slaves not marked removed for this row.
            return speakerAdapter.getLinkedCount(groupPosition);
        }

        public SlaveViewHolder createSlaveViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_speaker_list_slave, parent, false);

            // Sets explicit full-width layout params on the inflated slave row.
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            return new SlaveViewHolder(view);
        }

        /**
         * Binds one slave. Surround slaves show a channel icon: channel 1 uses the left icon and
         * any other value the right. A SLAVE in Google Cast mode is drawn disabled with the cast
         * icon. Other slaves follow the master's selection for text weight, colour and icon.
         */
        public void bindSlaveItem(final SlaveViewHolder holder, final int position) {
            final SpeakerInfo2 slaveSpeaker = speakerAdapter.getSlaveSpeaker(groupPosition, position);
            holder.speakerNameText.setText(slaveSpeaker.name);

            if (slaveSpeaker.role == ProductInfoResponse.Role.SURROUND_SLAVE) {
                // Configure channel icon
                if (slaveSpeaker.channel == 1) {
                    holder.channelIcon.setImageResource(R.drawable.ic_sound_bar_vol_l_normal);
                } else {
                    holder.channelIcon.setImageResource(R.drawable.ic_sound_bar_vol_r_normal);
                }
                holder.channelIcon.setVisibility(View.VISIBLE);
            } else {
                // Hide channel icon
                holder.channelIcon.setVisibility(View.GONE);
            }

            // A slave in Google Cast mode is shown disabled with the Google Cast icon
            if (slaveSpeaker.role == ProductInfoResponse.Role.SLAVE && slaveSpeaker.functionType == SourceType.C4A.id) {
                holder.slaveGoogleCastIcon.setVisibility(View.VISIBLE);
                holder.speakerNameText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.multiroom_disable));
                holder.speakerIcon.setImageResource(ProductModel.getIconResByName(slaveSpeaker.modelName, selected));
                holder.speakerIcon.setEnabled(false);
            } else {
                holder.slaveGoogleCastIcon.setVisibility(View.GONE);
                if (selected) {
                    holder.speakerNameText.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.speakerNameText.setTypeface(null, Typeface.NORMAL);
                }
                holder.speakerNameText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                        ProductModel.getHighlightColor(selected)));
                holder.speakerIcon.setImageResource(ProductModel.getIconResByName(slaveSpeaker.modelName, selected));
                holder.speakerIcon.setEnabled(true);
            }

            // All visible slaves except the last use the middle background, and the last one uses
            // the bottom background; with three slaves, positions 0 and 1 are middle and 2 is
            // bottom.
            if (position < (speakerAdapter.getLinkedCount(groupPosition) - 1)) {
                // This is not the last slave item
                holder.childRoot.setBackgroundResource(R.drawable.speaker_group_bg_mid);
            } else {
                holder.childRoot.setBackgroundResource(R.drawable.speaker_group_bg_bot);
            }

            // Bind click listener
            holder.childRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a slave acts on its group row, so it selects or deselects the
                    // master's route rather than the slave's.
                    speakerAdapter.onSpeakerSelected(groupPosition, holder.childRoot);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSlaveViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSlaveItem((SlaveViewHolder) holder, position);
        }
    }

    private class SpeakerClickListener implements View.OnClickListener {
        private int position;

        public SpeakerClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            final SpeakerInfo2 speaker = speakerAdapter.getSpeaker(position);
            final MusicFlowRoute route = getMediaRouteMap().get(speaker.deviceUuid);
            if (route != null) {
                if (!route.isSelected())
                    route.select();

                MediaBaseActivity activity = (MediaBaseActivity) getActivity();
                if (activity.isSlidingUpPaneVisible()) {
                    activity.expandSlidingUpPane();
                } else {
                    NavigationDialog navigationDialog = NavigationDialog.newInstance(hasSpeakers());
                    navigationDialog.setTargetFragment(SpeakerListFragment.this, MultiroomDialogFragment.NAVIGATION_DIALOG_REQUEST_CODE);
                    navigationDialog.show(getActivity().getSupportFragmentManager(), "navigation_dialog");
                }
            }
        }
    }

    /**
     * Sends the regrouping after a swipe has marked a slave removed. It finds the group's MASTER
     * or SURROUND_MASTER by groupId. The other slaves of the group stay as slaves, and the removed
     * speaker goes in the delete list. It sends a group set and the default volume when slaves
     * remain, or a destroy to the master when none do, and a destroy to each deleted speaker.
     */
    private void joinGroup(int position, SpeakerInfo2 speaker) {

        UUID masterId = null;
        for (SpeakerInfo2 info : speakerList) {
            if (info.role == ProductInfoResponse.Role.MASTER
                    || info.role == ProductInfoResponse.Role.SURROUND_MASTER) {
                if (info.groupId == speaker.groupId) {
                    masterId = info.deviceUuid;
                    break;
                }
            }
        }

        // When no master of the removed speaker's group is found, nothing is sent, though the
        // speaker stays marked removed until the list is rebuilt from fresh data.
        if (masterId == null)
            return;

        MusicFlowRoute route = getMediaRouteMap().get(masterId);
        InetAddress ip = route.getAddress();
        String ssid = route.getDisplayName();
        // The master name sent to the speakers is "MUSICFLOW/" followed by the route's model name.
        String name = "MUSICFLOW/" + route.getModelName();
        int port = route.getPort();

        SpeakerInfo2 info;
        try {
            // position is the group row passed from the swipe handler; its groupId and colour are
            // reused for the new settings.
            info = speakerAdapter.getSpeaker(position);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int groupId = info.groupId;
        int groupColor = info.groupColor;
        String modelName = info.modelName;

        // A colour of 0 means none is assigned yet: the lowest of 1 to 5 not used by any MASTER or
        // SURROUND_MASTER is chosen. For example, masters with colours 1 and 3 leave {2, 4, 5}, so
        // 2 is picked; if all five are taken, the colour stays 0.
        if (groupColor == 0) {
            List<Integer> colorSet = Collections.synchronizedList(new ArrayList<Integer>(Arrays.asList(new Integer[] {
                    1, 2, 3, 4, 5
            })));
            for (SpeakerInfo2 speakerInfo : speakerList) {
                if (speakerInfo.role == ProductInfoResponse.Role.MASTER
                        || speakerInfo.role == ProductInfoResponse.Role.SURROUND_MASTER) {
                    Iterator<Integer> iterator = colorSet.iterator();
                    while (iterator.hasNext()) {
                        int color = iterator.next();
                        if (color == speakerInfo.groupColor) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            if (colorSet.size() > 0) {
                groupColor = colorSet.get(0);
            }
        }

        ArrayList<SpeakerInfo2> slaveSpeakers = new ArrayList<SpeakerInfo2>();
        for (SpeakerInfo2 slaveSpeaker : speakerList) {
            // Skips the removed speaker itself, so it goes only in the delete list and not in the
            // slave list.
            if (slaveSpeaker.equals(speaker))
                continue;
            if (slaveSpeaker.role == ProductInfoResponse.Role.SLAVE
                    && slaveSpeaker.groupId == groupId) {
                // Slave keeps only checked speakers, and these stay in the group.
                slaveSpeaker.checked = true;
                slaveSpeakers.add(slaveSpeaker);
            }
        }

        ArrayList<SpeakerInfo2> individualDeleteList = new ArrayList<SpeakerInfo2>();
        boolean isStandAlone;
        individualDeleteList.add(speaker);

        GroupSet groupsettings = new GroupSet();

        groupsettings.gr = new ArrayList<GroupItem>(1);
        groupsettings.gr.add(new GroupItem());

        // The group id is the last byte of the master's IPv4 address, masked to 0-255, so a signed
        // byte of -23 becomes "233".
        groupsettings.gr.get(0).groupId = String.valueOf(ip.getAddress()[3] & 0xFF);
        groupsettings.gr.get(0).groupColor = groupColor;
        groupsettings.gr.get(0).master = new Master(ip, ssid, name);
        groupsettings.gr.get(0).slave = new Slave(slaveSpeakers, getMediaRouteMap());
        groupsettings.gr.get(0).del = new Delete(individualDeleteList, getMediaRouteMap());

        isStandAlone = isStandalone();

        GroupSetRequest message = new GroupSetRequest(groupsettings, isStandAlone);
        // Slaves remaining: the master gets the group set, then a VolumeSetRequest with its
        // model's default volume when the model is known and that volume is not negative.
        if (groupsettings.gr.get(0).slave.items.size() != 0) {
            Master master = groupsettings.gr.get(0).master;

            sendMultiroomRequest(master.address, port, message, multiroomCallback);
            SpeakerModel model = SpeakerModel.fromName(modelName);
            if (model != null) {
                int defaultVolume = model.getDefaultVolume();
                if (defaultVolume >= 0) {
                    sendMultiroomRequest(master.address, port, new VolumeSetRequest(defaultVolume, 0), null);
                }
            }
        }

        // No slaves left: the master is told to destroy the group instead.
        if (groupsettings.gr.get(0).slave.items.size() == 0) {
            sendMultiroomRequest(groupsettings.gr.get(0).master.address, port, new GroupDestroyRequest(), multiroomCallback);
        }

        // Each speaker in the delete list, here just the removed one, gets its own
        // GroupDestroyRequest.
        for (DeleteItem item : groupsettings.gr.get(0).del.items) {
            sendMultiroomRequest(item.address, port, new GroupDestroyRequest(), multiroomCallback);
        }
    }

    /**
     * Tears down a surround setup. buildSurroundGroupSet sends a surround destroy to each
     * SURROUND_SLAVE of the group, then the master gets a SurroundSetRequest with an empty slave
     * list and third argument 0, the value onActivityResult uses for the master.
     */
    private void sendSurroundRequest(SpeakerInfo2 speaker) {
        GroupSet groupsettings = buildSurroundGroupSet(speaker, ProductInfoResponse.Role.SURROUND_SLAVE);
        SurroundSetRequest setRequest = new SurroundSetRequest(groupsettings, isStandalone(), 0);
        sendMultiroomRequest(speaker.address, setRequest, multiroomCallback);
    }

    /**
     * Selects a row's master route only when it is a MASTER that is not selected yet and some
     * route in the same group reports the Google Cast function; in any other case it does nothing.
     */
    private void selectMasterRoute(SpeakerInfo2 info) {

        MusicFlowRoute masterRoute = getMediaRouteMap().get(info.deviceUuid);
        if (masterRoute != null && !masterRoute.isSelected()) {
            if (masterRoute.getRole() == ProductInfoResponse.Role.MASTER) {
                for (MusicFlowRoute route : getMediaRouteMap().values()) {
                    if (route.getGroupId() == masterRoute.getGroupId()
                            && route.getFunction() == SourceType.C4A.id) {
                        masterRoute.select();
                        break;
                    }
                }
            }
        }
    }

    /**
     * For an enabled route, asks for its function and chains on the reply: DLNA or Google Cast
     * functions request play info, CP requests content-provider info, and other functions request
     * nothing more. The callback is stored in mDataCallbackCache under the route's socket address.
     */
    private void requestFunctionInfo(MusicFlowRoute route) {
        if (route.isEnabled()) {
            final InetSocketAddress socketAddress = route.getSocketAddress();

            AsyncSocketManager.ResponseCallback<FunctionInfoResponse> callback = new AsyncSocketManager.ResponseCallback() {
                @Override
                public void onMessageReceived(MultiroomResponse response) {
                    handleFunctionInfo((FunctionInfoResponse) response);
                }

                public void handleFunctionInfo(FunctionInfoResponse data) {
                    int function = data.getFunction();

                    if (function == SourceType.DLNA.id
                            || function == SourceType.C4A.id) {
                        AsyncSocketManager.getInstance().send(socketAddress, new PlayInfoRequest());
                    } else if (function == SourceType.CP.id) {
                        AsyncSocketManager.getInstance().send(socketAddress, new ContentsProviderInfoRequest());
                    }
                }
            };
            mDataCallbackCache.put(socketAddress, callback);
            AsyncSocketManager.getInstance().sendWithCallback(socketAddress, new FunctionInfoRequest(), callback);
        }
    }

    /**
     * Does nothing without an activity; otherwise it restarts the search and its 3-second timeout
     * through startSearch(true), then broadcasts the refresh action with the known route UUIDs.
     */
    private void sendRefreshBroadcast() {
        Context context = getActivity();
        if (context != null) {
            startSearch(true);
            Intent intent = new Intent(REFRESH_SPEAKERS_ACTION);
            intent.setPackage(context.getPackageName());
            if (!getMediaRouteMap().isEmpty()) {
                ArrayList<String> uuids = new ArrayList<String>(getMediaRouteMap().size());
                for (MusicFlowRoute route : getMediaRouteMap().values()) {
                    uuids.add(route.getUuid().toString());
                }
                intent.putStringArrayListExtra(REFRESH_SPEAKERS_UUID_LIST, uuids);
            }
            context.sendBroadcast(intent);
        }
    }

    /**
     * Clears the shared speaker list, so the next refresh has no rows, and shows the Wi-Fi layout
     * instead of the no-speakers layout.
     */
    private void showNotConnected () {
        speakerList.clear();
        speakerListNotConnectedLayout.setVisibility(View.GONE);
        wifiNotConnectedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Show disabled grouping alert.
     */
    private void showGroupNotSupportedDialog() {
        new AlertDialog.Builder(mActivityReference.get())
                .setMessage(getString(R.string.group_not_supported_in_google_cast))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Build a GroupSet that keeps the given speaker as master and deletes the speakers
     * of its group that have the given role, sending each of them a surround destroy request.
     */
    public GroupSet buildSurroundGroupSet(SpeakerInfo2 info, ProductInfoResponse.Role role) {
        ArrayList<SpeakerInfo2> individualDeleteList = new ArrayList<SpeakerInfo2>();
        // i grows with every match, so add(i, item) appends, and the delete list keeps speakerList
        // order; the destroy request goes out during the same loop.
        int i = 0;
        for (SpeakerInfo2 item : speakerList) {
            if (info.groupId == item.groupId && item.role == role) {
                individualDeleteList.add(i, item);
                i++;
                sendMultiroomRequest(item.address, new SurroundDestroyRequest(), multiroomCallback);
            }
        }

        GroupSet groupsettings = new GroupSet();

        groupsettings.gr = new ArrayList<GroupItem>(1);
        groupsettings.gr.add(new GroupItem());

        // Unlike joinGroup and onActivityResult, which use the last byte of the master's IP
        // address, this keeps the speaker's existing groupId as the group id.
        groupsettings.gr.get(0).groupId = Integer.toString(info.groupId);
        groupsettings.gr.get(0).groupColor = info.groupColor;

        groupsettings.gr.get(0).master = new Master(info.address.getAddress(), info.name, "MUSICFLOW/" + info.modelName);
        // The slave list is empty, so the request leaves the master without slaves.
        groupsettings.gr.get(0).slave = new Slave(new ArrayList<SpeakerInfo2>(), getMediaRouteMap());
        groupsettings.gr.get(0).del = new Delete(individualDeleteList, getMediaRouteMap());
        return groupsettings;
    }

    /**
     * On OK, builds a set with the SLAVE role, which sends a destroy to each slave of the group,
     * and sends the master a group set with no slaves; Cancel does nothing.
     */
    public void showDestroyGroupDialog(SpeakerInfo2 info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivityReference.get());
        builder.setMessage(getString(R.string.group_destroy))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Create a group clear request
                        GroupSet groupsettings = buildSurroundGroupSet(info, ProductInfoResponse.Role.SLAVE);
                        GroupSetRequest message = new GroupSetRequest(groupsettings, isStandalone());
                        sendMultiroomRequest(info.address, message, multiroomCallback);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows msg and, on OK, tears down the speaker's surround setup through sendSurroundRequest;
     * both the grouping and channel buttons of a surround master use it.
     */
    public void showConfirmDialog(SpeakerInfo2 info, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivityReference.get());
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSurroundRequest(info);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Removes at most one entry: the first whose UUID equals the new route's UUID or whose route
     * is no longer in the map. For example, with [X whose route is gone, Y with the new UUID],
     * only X is removed. Then it refreshes and requests product info, whose reply adds the speaker
     * again or updates it.
     */
    protected void handleRouteAdded(MusicFlowRoute route) {
        final UUID uuid = route.getUuid();

        // Remove the first entry for this route or for a route that is gone
        synchronized (speakerList) {
            Iterator<SpeakerInfo2> iterator = speakerList.iterator();
            while (iterator.hasNext()) {
                SpeakerInfo2 speakerInfo = iterator.next();
                if (speakerInfo.deviceUuid.equals(uuid) || !getMediaRouteMap().containsKey(speakerInfo.deviceUuid)) {
                    iterator.remove();
                    break;
                }
            }
        }

        scheduleListUpdate();

        fetchProductInfo(uuid, route);
    }

    /**
     * Called when a socket disconnects: removes the first speaker whose socket address equals the
     * remote address, and refreshes only if one was removed.
     */
    protected void removeSpeakerByAddress(InetSocketAddress address) {
        boolean dirty = false;
        synchronized (speakerList) {
            Iterator<SpeakerInfo2> iterator = speakerList.iterator();
            while (iterator.hasNext()) {
                SpeakerInfo2 speakerInfo = iterator.next();
                if (speakerInfo.address != null && speakerInfo.address.equals(address)) {
                    dirty = true;
                    iterator.remove();
                    break;
                }
            }
        }

        if (dirty) {
            scheduleListUpdate();
        }
    }

    /**
     * Without an activity or without Wi-Fi, shows the not-connected layout. Otherwise it searches
     * when forced or when hasSpeakersWithBridge() is false: it marks searching, shows progress
     * only when mProgressBarRequested is 0, shows the searching text, hides the register button,
     * and re-posts the 3-second timeout after cancelling the pending one.
     */
    public void startSearch(boolean force) {
        if (getActivity() == null || DeviceUtils.getActiveNetworkType(getActivity()) != ConnectivityManager.TYPE_WIFI) {
            showNotConnected();
        } else if (force || !hasSpeakersWithBridge()){
            searching = true;
            if (mProgressBarRequested == 0) {
                setProgressBarVisibility(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.announceForAccessibility(getString(R.string.searching_speakers));
                }
            }
            registerLinkText.setText(R.string.searching_speakers);
            goToSpeakerRegisterButton.setVisibility(View.INVISIBLE);
            if (handler != null) {
                if (searchTimeoutTask != null) {
                    handler.removeCallbacks(searchTimeoutTask);
                    handler.postDelayed(searchTimeoutTask, 3000);
                }
            }
        }
    }

    /**
     * Drops every speaker whose UUID has no route left, refreshes the rows, then asks all routes
     * for product info so the remaining entries are refilled.
     */
    protected void refreshSpeakers() {
        // Clean up speaker list
        synchronized (speakerList) {
            Iterator<SpeakerInfo2> iterator = speakerList.iterator();
            while (iterator.hasNext()) {
                SpeakerInfo2 speakerInfo = iterator.next();
                if (!getMediaRouteMap().containsKey(speakerInfo.deviceUuid)) {
                    iterator.remove();
                }
            }
        }
        scheduleListUpdate();

        fetchAllProductInfo();
    }

    /**
     * Removes the first speaker with the route's UUID, and refreshes only when one was found.
     */
    protected void handleRouteRemoved(MusicFlowRoute route) {
        boolean dirty = false;
        synchronized (speakerList) {
            Iterator<SpeakerInfo2> iterator = speakerList.iterator();
            while (iterator.hasNext()) {
                SpeakerInfo2 speakerInfo = iterator.next();
                if (speakerInfo.deviceUuid.equals(route.getUuid())) {
                    dirty = true;
                    iterator.remove();
                    break;
                }
            }
        }
        if (dirty) {
            scheduleListUpdate();
        }
    }

    /**
     * Set while refreshSpeakerListTask runs; scheduleListUpdate delays a new post by 1000 ms while
     * it is true.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    private Runnable refreshSpeakerListTask = new Runnable() {
        @Override
        public void run() {
            // compareAndSet lets only one run through at a time; a second run that starts during a
            // refresh returns at once.
            if (!updating.compareAndSet(false, true))
                return;

            MediaBaseActivity activity = (MediaBaseActivity) getActivity();
            if (activity != null) {
                speakerAdapter.addVirtualMasters();
                speakerAdapter.setSpeakers(new ArrayList<SpeakerInfo2>(speakerList));
                speakerAdapter.notifyDataSetChanged();

                // With rows, the list shows and both empty layouts hide. With no rows on Wi-Fi,
                // the no-speakers layout shows. Without Wi-Fi, showNotConnected clears the list
                // and shows the Wi-Fi layout.
                if (speakerAdapter.getItemCount() > 0) {
                    speakerListNotConnectedLayout.setVisibility(View.GONE);
                    wifiNotConnectedLayout.setVisibility(View.GONE);
                    speakerRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    int networkType = DeviceUtils.getActiveNetworkType(activity);
                    switch (networkType) {
                        case ConnectivityManager.TYPE_WIFI:
                            speakerListNotConnectedLayout.setVisibility(View.VISIBLE);
                            wifiNotConnectedLayout.setVisibility(View.GONE);
                            break;
                        default:
                            showNotConnected();
                            break;
                    }
                    speakerRecyclerView.setVisibility(View.GONE);
                }
            }
            // Cleared even when there is no activity, so later refreshes are not blocked.
            updating.set(false);
        }
    };

    /**
     * Posts the refresh on the main looper: at once when no refresh is running, or after 1000 ms
     * while one is.
     */
    public synchronized void scheduleListUpdate() {
        Log.d(TAG, "Speaker list:" + speakerList.size() + ", Route map:" + getMediaRouteMap().size());

        Handler handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacks(refreshSpeakerListTask);
        if (updating.get()) {
            handler.postDelayed(refreshSpeakerListTask, 1000);
        } else {
            handler.post(refreshSpeakerListTask);
        }
    }

    public static SpeakerListFragment newInstance() {
        return new SpeakerListFragment();
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION broadcasts carry the NetworkInfo under the "networkInfo" extra;
            // only Wi-Fi CONNECTED or DISCONNECTED states trigger a refresh.
            NetworkInfo activeNetwork = intent.getParcelableExtra("networkInfo");

            // Wi-Fi connected or disconnected
            if ((activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.getState() == NetworkInfo.State.CONNECTED)
                    || (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.getState() == NetworkInfo.State.DISCONNECTED)) {
                scheduleListUpdate();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        // Tells the hosting MediaBaseActivity that the speaker list section is now attached.
        super.onAttach(activity);
        ((MediaBaseActivity) getActivity()).onSectionAttached(R.id.nav_speaker_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating, so this fragment's actions replace any items already
        // there.
        menu.clear();
        inflater.inflate(R.menu.ab_speaker_list, menu);
        addSpeakerMenuItem = menu.findItem(R.id.speaker_add_item);
    }

    public void showSurroundNotReadyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivityReference.get());
        builder.setMessage(getString(R.string.surround_channel_not_ready))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true only when every speaker other than a TX master has networkType 0, and true for
     * an empty list; the result is passed into every group and surround set request.
     */
    public boolean isStandalone() {
        for (SpeakerInfo2 speaker : speakerList) {
            if (speaker.role == ProductInfoResponse.Role.TX_MASTER) {
                continue;
            }
            if (!(speaker.networkType == 0))
                return false;
        }
        return true;
    }

    /**
     * Show alert dialog to stop Tx mode
     */
    protected void showTxAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivityReference.get());
        builder.setMessage(getString(R.string.tx_alert_dialog))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * For an enabled route, sends a ProductInfoRequest with this device's unique id; the reply
     * reaches the ProductInfoResponse branch of socketMessageCallback, which updates the list and
     * requests function info.
     */
    @Override
    protected void fetchProductInfo(UUID routeId, MusicFlowRoute route) {
        // Send a productInfoRequest to the given address
        if (route.isEnabled()) {
            InetSocketAddress address = route.getSocketAddress();
            AsyncSocketManager.getInstance().send(address,
                    new ProductInfoRequest(true, MediaBaseActivity.getDeviceUniqueId()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_speaker_list, container, false);

        wifiNotConnectedLayout = rootView.findViewById(R.id.wifi_not_connected_layout);
        goToWifiSettingsButton = (Button) rootView.findViewById(R.id.go_to_wifi_settings);
        goToWifiSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });

        registerLinkText = (TextView) rootView.findViewById(R.id.try_speaker_register);

        speakerListNotConnectedLayout = rootView.findViewById(R.id.speaker_list_not_connected_layout);

        goToSpeakerRegisterButton = (Button) rootView.findViewById(R.id.go_to_speaker_register);
        goToSpeakerRegisterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addProduct();
            }
        });

        // The constructor calls setSpeakers, which adds no rows while there is no media play
        // service, so the list may start empty until the next refresh.
        speakerAdapter = new SpeakerAdapter(speakerList);
        speakerAdapter.setHasStableIds(true);
        speakerRecyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);
        speakerRecyclerView.setAdapter(speakerAdapter);
        speakerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        speakerRecyclerView.setHasFixedSize(false);
        speakerRecyclerView.setFocusable(false);
        speakerRecyclerView.setItemAnimator(null);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.speaker_add_item:
                addProduct();
                return true;
            case R.id.speaker_refresh:
                // Refresh only works when no search is running and the network is Wi-Fi; it resets
                // the retry count, broadcasts the refresh and prunes the list.
                if (!searching && getActivity() != null && DeviceUtils.getActiveNetworkType(getActivity()) == ConnectivityManager.TYPE_WIFI) {
                    searchRetryCount = 0;
                    sendRefreshBroadcast();
                    refreshSpeakers();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int onPrepareCallbackFlags() {
        return 1;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The add-speaker item shows only once at least one speaker is known; onCreateOptionsMenu
        // sets addSpeakerMenuItem before the menu is prepared.
        addSpeakerMenuItem.setVisible(!speakerList.isEmpty());
    }

    /**
     * Callback when a media route has been added to the service.
     *
     * @param route the MusicFlowRoute added
     */
    @Override
    public void onRouteAdded(MusicFlowRoute route) {
        Log.d(TAG, "onRouteAdded: " + route);

        handleRouteAdded(route);
    }

    /**
     * Callback when a media route has been removed from the service.
     *
     * @param route the MusicFlowRoute removed
     */
    @Override
    public void onRouteRemoved(MusicFlowRoute route) {
        Log.d(TAG, "onRouteRemoved: " + route);

        handleRouteRemoved(route);
    }

    /**
     * Callback when a media route has been selected.
     *
     * @param route the new selected MusicFlowRoute
     */
    @Override
    public void onRouteSelected(MusicFlowRoute route) {
        // Update the user interface according to the new selected route
        if (route.isDefault()) {
            // When the phone's default route is selected, the source goes back to DLNA unless any
            // TX master is in the list; a selected enabled speaker route only refreshes the rows,
            // and any other route is ignored.
            boolean hasTX = false;
            for (SpeakerInfo2 info : speakerList) {
                if (info.role == ProductInfoResponse.Role.TX_MASTER) {
                    hasTX = true;
                    break;
                }
            }
            if (!hasTX) {
                PlaybackService2.setSourceType(SourceType.DLNA);
            }
        } else if (route.isEnabled()) {
            scheduleListUpdate();
        }
    }

    @Override
    public void onRouteUnselected(MusicFlowRoute route) {
        scheduleListUpdate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Socket and disconnect listeners are registered before refreshSpeakers, so the
        // product-info replies it triggers are received.
        registerSocketMessagesListener(MESSAGE_TYPES, socketMessageCallback);
        AsyncSocketManager.getInstance().addDisconnectListener(routeListener);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, intentFilter);

        searchRetryCount = 0;
        // Not forced, so the search only starts when hasSpeakersWithBridge() is false or Wi-Fi is
        // missing.
        startSearch(false);

        MediaRouteService.addRouteListener(this);
        refreshSpeakers();
    }

    @Override
    public void onStop() {
        // Undoes each registration made in onStart, so the receiver and listeners do not outlive
        // the started state.
        getActivity().unregisterReceiver(networkReceiver);
        MediaRouteService.removeRouteListener(this);
        AsyncSocketManager.getInstance().removeDisconnectListener(routeListener);
        unregisterSocketMessagesListener(MESSAGE_TYPES, socketMessageCallback);
        super.onStop();
    }

    @Override
    protected synchronized void updateSpeakerList(UUID uuid, InetSocketAddress address, ProductInfoResponse response) {
        // Registered speakers that are not bridges are updated in place by UUID, or added with
        // their address. For unregistered ones, failed results and bridges are ignored and the
        // first entry with the UUID is removed. A refresh is scheduled except when the response is
        // ignored, or when nothing was removed for an unregistered speaker.
        if (response.isResultOk() && response.isRegistered()) {
            if (response.isBridge()) {
                return;
            }
            boolean found = false;
            // Searches a copy, so concurrent changes to the shared list do not disturb the search.
            for (SpeakerInfo2 info : new ArrayList<SpeakerInfo2>(speakerList)) {
                if (info.deviceUuid.equals(uuid)) {
                    found = true;
                    info.updateFromResponse(response);
                    break;
                }
            }
            if (!found) {
                speakerList.add(new SpeakerInfo2(uuid, response, address));
            }
        } else {
            if (!response.isResultOk() || response.isBridge()) {
                return;
            }
            // Remove the unregistered speaker
            boolean removed = false;
            synchronized (speakerList) {
                Iterator<SpeakerInfo2> iterator = speakerList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().deviceUuid.equals(uuid)) {
                        iterator.remove();
                        removed = true;
                        break;
                    }
                }
            }
            if (!removed) {
                return;
            }
        }
        scheduleListUpdate();
    }

    /**
     * On a socket disconnect, drops the speaker at that remote address.
     */
    private AsyncSocketManager.DisconnectListener routeListener = new AsyncSocketManager.DisconnectListener() {
        @Override
        public void onDisconnected(InetSocketAddress remote) {
            removeSpeakerByAddress(remote);
        }
    };

    /**
     * Dispatches socket replies by type. The sender is matched to speakers by comparing each
     * speaker's route IP address, not its port, with the remote address, except in the ProductInfo
     * branch, which compares whole socket addresses. TX masters are skipped before the route
     * lookup.
     */
    private AsyncSocketManager.MessageCallback socketMessageCallback = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(InetSocketAddress remote, Object response) {
            if (response instanceof FunctionInfoResponse) {
                FunctionInfoResponse data = (FunctionInfoResponse) response;
                // Every speaker whose route IP matches gets the new function id, with no early
                // exit; then the sender is asked for its alarm state.
                int function = data.getFunction();
                for (SpeakerInfo2 info : new ArrayList<SpeakerInfo2>(speakerList)) {
                    if (info.role == ProductInfoResponse.Role.TX_MASTER)
                        continue;
                    if (getMediaRouteMap().get(info.deviceUuid).getAddress().equals(remote.getAddress())) {

                        info.functionType = function;
                        scheduleListUpdate();
                    }
                }

                AsyncSocketManager.getInstance().send(remote, new AlarmStateRequest());
            } else if (response instanceof PlayInfoResponse) {
                PlayInfoResponse data = (PlayInfoResponse) response;
                for (SpeakerInfo2 info : new ArrayList<SpeakerInfo2>(speakerList)) {
                    if (info.role == ProductInfoResponse.Role.TX_MASTER)
                        continue;
                    if (getMediaRouteMap().get(info.deviceUuid).getAddress().equals(remote.getAddress())) {
                        boolean update = false;

                        // A reply with source 1 and cptype 7 is shown as Google Cast playback: the
                        // title is fixed, and the artist becomes the app-name text plus the app
                        // name, or empty when no app name is sent.
                        if (data.data.source == 1 && data.data.cptype == 7) {
                            info.title = getResources().getString(R.string.google_cast_title);
                            if (!data.getAppName().equals("")) {
                                info.artist = getString(R.string.google_cast_playback_app_name) + " " + data.getAppName();
                            } else {
                                info.artist = "";
                            }
                            scheduleListUpdate();
                            return;
                        }

                        // Title, artist, album art, play state and the radio flag are each
                        // compared, and a refresh happens only if one changed; album art is
                        // replaced only when the reply carries non-null art.
                        if (info.title == null || !info.title.equals(data.data.title)) {
                            info.title = data.data.title;
                            update = true;
                        }

                        if (info.artist == null || !info.artist.equals(data.data.artist)) {
                            info.artist = data.data.artist;
                            update = true;
                        }

                        if (data.data.albumart != null && !data.data.albumart.equals(info.albumArt)) {
                            info.albumArt = data.data.albumart;
                            update = true;
                        }

                        if (info.playState != data.data.playing) {
                            info.playState = data.data.playing;
                            update = true;
                        }

                        if (info.radio) {
                            info.radio = false;
                            update = true;
                        }

                        // Both empty means nothing is playing, so the title becomes the "select a
                        // song" placeholder that bindSpeakerInfo checks for.
                        if (info.title.isEmpty() && info.artist.isEmpty()) {
                            info.title = getString(R.string.select_song_to_play);
                            update = true;
                        }

                        if (update) {
                            scheduleListUpdate();
                        }
                        return;
                    }
                }
            } else if (response instanceof ContentsProviderInfoResponse) {
                // Content-provider info overwrites the first matching speaker's track fields,
                // radio flag, cp type, play state and format, with no change check, and always
                // refreshes.
                ContentsProviderInfoResponse data = (ContentsProviderInfoResponse) response;
                for (SpeakerInfo2 info : new ArrayList<SpeakerInfo2>(speakerList)) {
                    if (info.role == ProductInfoResponse.Role.TX_MASTER)
                        continue;
                    if (getMediaRouteMap().get(info.deviceUuid).getAddress().equals(remote.getAddress())) {
                        info.title = data.data.title;
                        info.artist = data.data.artist;
                        info.albumArt = data.data.albumart;
                        info.radio = data.data.isradio;
                        info.cpType = data.data.cptype;
                        info.playState = data.data.playing;
                        info.format = data.data.format;
                        scheduleListUpdate();
                        return;
                    }
                }
            } else if (response instanceof ProductInfoResponse) {
                ProductInfoResponse data = (ProductInfoResponse) response;

                // Finds the route whose socket address equals the sender's, stores the product
                // info under that route's UUID, then starts the function-info request chain for
                // it.
                for (Map.Entry<UUID, MusicFlowRoute> entry : getMediaRouteMap().entrySet()) {
                    UUID uuid = entry.getKey();
                    MusicFlowRoute route = entry.getValue();
                    if (remote.equals(route.getSocketAddress())) {
                        updateSpeakerList(uuid, remote, data);
                        requestFunctionInfo(route);
                        return;
                    }
                }
            } else if (response instanceof PlaylistTransResponse) {
                // Works only while the activity exists. A successful reply switches to the UI
                // thread, finds the speaker at the sender's address and, when the selected route
                // is a non-default and non-Bluetooth speaker route, hides the pane for an empty
                // DLNA playlist and shows it otherwise. A failed reply hides the pane.
                PlaylistTransResponse data = (PlaylistTransResponse) response;
                if (mActivityReference == null || mActivityReference.get() == null) {
                    return;
                }
                if (data.isResultOk()) {
                    mActivityReference.get().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            MusicFlowRoute route = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());

                            for (SpeakerInfo2 info : new ArrayList<SpeakerInfo2>(speakerList)) {
                                if (info.role == ProductInfoResponse.Role.TX_MASTER)
                                    continue;
                                if (getMediaRouteMap().get(info.deviceUuid).getAddress().equals(remote.getAddress())) {
                                    if (mActivityReference.get() != null) {
                                        if (!route.isDefault()) {
                                            if (!route.isBluetooth()) {
                                                if (info.functionType == SourceType.DLNA.id) {
                                                    if (data.isEmpty()) {
                                                        mActivityReference.get().hideSlidingUpPane();
                                                    } else {
                                                        mActivityReference.get().showSlidingUpPane();
                                                    }
                                                } else {
                                                    mActivityReference.get().showSlidingUpPane();
                                                }

                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                    });

                } else {
                    mActivityReference.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivityReference.get() != null) {
                                mActivityReference.get().hideSlidingUpPane();
                            }
                        }
                    });
                }
            } else if (response instanceof AlarmStateResponse) {
                // When the alarm is on, the first matching speaker not already in ALARM mode
                // switches to ALARM and the rows refresh, which shows its stop button; if it is
                // already in ALARM mode, nothing changes.
                if (((AlarmStateResponse) response).isAlarmOn()) {
                    for (SpeakerInfo2 info : new ArrayList<SpeakerInfo2>(speakerList)) {
                        if (info.role == ProductInfoResponse.Role.TX_MASTER)
                            continue;
                        if (getMediaRouteMap().get(info.deviceUuid).getAddress().equals(remote.getAddress())
                                && info.functionType != SourceType.ALARM.id) {
                            info.functionType = SourceType.ALARM.id;
                            scheduleListUpdate();
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * Passed with the group, surround and destroy requests; the reply is cast to DefaultResponse.
     */
    private final AsyncSocketManager.ResponseCallback<DefaultResponse> multiroomCallback = new AsyncSocketManager.ResponseCallback() {
        @Override
        public void onMessageReceived(MultiroomResponse response) {
            handleDefaultResponse((DefaultResponse) response);
        }

        public void handleDefaultResponse(DefaultResponse data) {
        }
    };

    // Called with the results of the function, grouping, channel and navigation dialogs
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The function dialog result is ignored when there are no rows or no routes, and when USB
        // is chosen; any other function is sent to the route of the row at selectedPosition.
        if (requestCode == 102) { //operation on function list
            if (speakerAdapter.getItemCount() == 0 || getMediaRouteMap().size() == 0)
                return;

            int function = data.getIntExtra("selected_function", defaultFunction);
            if (function == SourceType.USB.id) // USB is not handled here
                return;
            SpeakerInfo2 info;

            try {
                info = speakerAdapter.getSpeaker(selectedPosition);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            MusicFlowRoute route = getMediaRouteMap().get(info.deviceUuid);

            if (route != null) {
                InetSocketAddress address = route.getSocketAddress();
                AsyncSocketManager.getInstance().send(address, new FunctionSetRequest(function));
            }

            return;
        } else if (requestCode == 103 || requestCode == 110) { // operation on multiroom dialog and surround channel dialog
            ArrayList<SpeakerInfo2> resultSpeakers = data.getParcelableArrayListExtra("grouping_list_result");
            boolean txMasterPresent = data.getBooleanExtra("grouping_tx_master_result", false);
            UUID masterUuid = (UUID) data.getExtras().get("grouping_master_id_list_result");

            // In a TX group there is no master to message: each checked speaker gets the group
            // set, and each dropped slave gets a destroy. The port comes from the last matching
            // slave's route, or stays 0 if the group has no slaves.
            if (txMasterPresent) {
                SpeakerInfo2 info;
                try {
                    info = speakerAdapter.getSpeaker(selectedPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                int groupId = info.groupId;
                int groupColor = info.groupColor;

                int port = 0;
                ArrayList<SpeakerInfo2> slaveSpeakers = new ArrayList<SpeakerInfo2>();
                for (SpeakerInfo2 slaveSpeaker : speakerList) {
                    if (slaveSpeaker.role == ProductInfoResponse.Role.SLAVE
                            && slaveSpeaker.groupId == groupId) {
                        slaveSpeakers.add(slaveSpeaker);
                        port = getMediaRouteMap().get(slaveSpeaker.deviceUuid).getPort();
                    }
                }

                ArrayList<SpeakerInfo2> checkedSpeakers = new ArrayList<SpeakerInfo2>();
                // Example: group slaves {A, B, C} with checked {B, D} leave slaveSpeakers {A, C}
                // and checkedSpeakers {B, D}. B and D get the set, A and C get a destroy.
                for (SpeakerInfo2 candidate : resultSpeakers) {
                    if (candidate.checked)
                        checkedSpeakers.add(candidate);
                }
                // Checked SLAVE entries leave slaveSpeakers, so what remains are former slaves
                // that were unchecked.
                for (SpeakerInfo2 candidate : resultSpeakers) {
                    if (candidate.role == ProductInfoResponse.Role.SLAVE && candidate.checked) {
                        slaveSpeakers.remove(candidate);
                    }
                }

                // Drops from the checked list anything still in slaveSpeakers; this depends on
                // SpeakerInfo2 equality between the dialog's parcelled copies and the list
                // entries.
                for (SpeakerInfo2 candidate : slaveSpeakers) {
                    if (checkedSpeakers.contains(candidate))
                        checkedSpeakers.remove(candidate);
                }

                GroupSet groupsettings = new GroupSet();

                groupsettings.gr = new ArrayList<GroupItem>(1);
                groupsettings.gr.add(new GroupItem());

                groupsettings.gr.get(0).groupId = String.valueOf(groupId);
                groupsettings.gr.get(0).groupColor = groupColor;
                groupsettings.gr.get(0).slave = new Slave(checkedSpeakers, getMediaRouteMap());
                groupsettings.gr.get(0).del = new Delete(slaveSpeakers, getMediaRouteMap());

                boolean isStandAlone = isStandalone();

                GroupSetRequest message = new GroupSetRequest(groupsettings, isStandAlone);

                // Send slave items
                Iterator<SlaveItem> slaveItemIterator = groupsettings.gr.get(0).slave.items.iterator();
                while (slaveItemIterator.hasNext()) {
                    SlaveItem item = slaveItemIterator.next();
                    sendMultiroomRequest(item.address, port, message, multiroomCallback);
                }

                Iterator<DeleteItem> deleteItemIterator = groupsettings.gr.get(0).del.items.iterator();
                while (deleteItemIterator.hasNext()) {
                    DeleteItem item = deleteItemIterator.next();
                    sendMultiroomRequest(item.address, port, new GroupDestroyRequest(), multiroomCallback);
                }


            } else {
                // masterUuid holds the master's UUID; an unknown route or missing address sends
                // nothing.
                MusicFlowRoute route = getMediaRouteMap().get(masterUuid);
                if (route == null) {
                    return;
                }
                InetAddress ip = route.getAddress();
                if (ip == null)
                    return;

                String ssid = route.getDisplayName();
                String name = "MUSICFLOW/" + route.getModelName();
                int port = route.getPort();

                SpeakerInfo2 info;

                try {
                    info = speakerAdapter.getSpeaker(selectedPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                int groupId = info.groupId;
                int groupColor = info.groupColor;
                int defaultVolume = info.volume;
                String modelName = info.modelName;

                // A new group without a colour gets colour 2 for a surround setup (110); a
                // grouping (103) takes the lowest free colour from 1 to 5, as joinGroup does.
                if (groupColor == 0) {
                    List<Integer> colorSet = Collections.synchronizedList(new ArrayList<Integer>(Arrays.asList(new Integer[]{
                            1, 2, 3, 4, 5
                    })));
                    if (requestCode == 110) {
                        groupColor = 2;
                    } else {
                        for (SpeakerInfo2 speakerInfo : speakerList) {
                            if (speakerInfo.role == ProductInfoResponse.Role.MASTER
                                    || speakerInfo.role == ProductInfoResponse.Role.SURROUND_MASTER) {
                                Iterator<Integer> iterator = colorSet.iterator();
                                while (iterator.hasNext()) {
                                    int color = iterator.next();
                                    if (color == speakerInfo.groupColor) {
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }
                        }
                        if (colorSet.size() > 0) {
                            groupColor = colorSet.get(0);
                        }
                    }
                }

                ArrayList<SpeakerInfo2> slaveSpeakers = new ArrayList<SpeakerInfo2>();
                for (SpeakerInfo2 slaveSpeaker : speakerList) {
                    if (slaveSpeaker.role == ProductInfoResponse.Role.SLAVE
                            && slaveSpeaker.groupId == groupId) {
                        slaveSpeakers.add(slaveSpeaker);
                    }
                }

                ArrayList<SpeakerInfo2> checkedSpeakers = new ArrayList<SpeakerInfo2>();
                for (SpeakerInfo2 candidate : resultSpeakers) {
                    if (candidate.checked)
                        checkedSpeakers.add(candidate);
                }
                if (requestCode == 110) {
                    if (checkedSpeakers.get(0).channel != 1) { //if arraylist first item is not speaker cell of left.
                        // For example, checked [right speaker, left speaker] becomes [left,
                        // right], so the left speaker is the first slave item.
                        Collections.reverse(checkedSpeakers);
                    }
                }

                for (SpeakerInfo2 candidate : resultSpeakers) {
                    if (candidate.role == ProductInfoResponse.Role.SLAVE && candidate.checked) {
                        slaveSpeakers.remove(candidate);
                    }
                }

                for (SpeakerInfo2 candidate : slaveSpeakers) {
                    if (checkedSpeakers.contains(candidate))
                        checkedSpeakers.remove(candidate);
                }

                GroupSet groupsettings = new GroupSet();

                groupsettings.gr = new ArrayList<GroupItem>(1);
                groupsettings.gr.add(new GroupItem());

                // As in joinGroup, the group id is the last byte of the chosen master's IPv4
                // address, masked to 0-255.
                groupsettings.gr.get(0).groupId = String.valueOf(ip.getAddress()[3] & 0xff);
                groupsettings.gr.get(0).groupColor = groupColor;
                groupsettings.gr.get(0).master = new Master(ip, ssid, name);
                groupsettings.gr.get(0).slave = new Slave(checkedSpeakers, getMediaRouteMap());
                groupsettings.gr.get(0).del = new Delete(slaveSpeakers, getMediaRouteMap());

                boolean isStandAlone = isStandalone();
                // Grouping sends the set and the master's default volume to the master when slaves
                // were chosen, the set and each model's default volume to every slave, a destroy
                // to the master when no slaves were chosen, and a destroy to every dropped slave.
                if (requestCode == 103) {
                    GroupSetRequest message = new GroupSetRequest(groupsettings, isStandAlone);

                    if (groupsettings.gr.get(0).slave.items.size() != 0) {
                        Master master = groupsettings.gr.get(0).master;

                        sendMultiroomRequest(master.address, port, message, multiroomCallback);
                        SpeakerModel masterModel = SpeakerModel.fromName(modelName);
                        if (masterModel != null) {
                            int masterDefaultVolume = masterModel.getDefaultVolume();
                            if (masterDefaultVolume >= 0) {
                                sendMultiroomRequest(master.address, port, new VolumeSetRequest(masterDefaultVolume, 0), null);
                            }
                        }
                    }

                    // Send slave items
                    Iterator<SlaveItem> slaveItemIterator = groupsettings.gr.get(0).slave.items.iterator();
                    while (slaveItemIterator.hasNext()) {
                        SlaveItem item = slaveItemIterator.next();
                        sendMultiroomRequest(item.address, port, message, multiroomCallback);
                        SpeakerModel model = SpeakerModel.fromName(item.model);
                        if (model != null) {
                            int slaveDefaultVolume = model.getDefaultVolume();
                            if (slaveDefaultVolume >= 0) {
                                sendMultiroomRequest(item.address, port, new VolumeSetRequest(slaveDefaultVolume, 0), null);
                            }
                        }
                    }

                    if (groupsettings.gr.get(0).slave.items.size() == 0) {
                        sendMultiroomRequest(groupsettings.gr.get(0).master.address, port, new GroupDestroyRequest(), multiroomCallback);
                    }

                    Iterator<DeleteItem> deleteItemIterator = groupsettings.gr.get(0).del.items.iterator();
                    while (deleteItemIterator.hasNext()) {
                        DeleteItem item = deleteItemIterator.next();
                        sendMultiroomRequest(item.address, port, new GroupDestroyRequest(), multiroomCallback);
                    }
                } else if (requestCode == 110) {
                    // Configure the master speakers
                    Master master = groupsettings.gr.get(0).master;
                    // Surround sends the master a SurroundSetRequest with third argument 0, and
                    // its model's default volume when that volume is not negative.
                    SurroundSetRequest surroundRequest = new SurroundSetRequest(groupsettings, isStandAlone, 0);
                    sendMultiroomRequest(master.address, port, surroundRequest, multiroomCallback);
                    SpeakerModel model = SpeakerModel.fromName(modelName);
                    if (model != null) {
                        int masterDefaultVolume = model.getDefaultVolume();
                        if (masterDefaultVolume >= 0) {
                            sendMultiroomRequest(master.address, port, new VolumeSetRequest(masterDefaultVolume, 0), null);
                        }
                    }
                    // Configure slave speakers
                    SlaveItem slave1Item = groupsettings.gr.get(0).slave.items.get(0);
                    // slave1Item and slave2Item are the first two items of the Slave built from
                    // checkedSpeakers, which was put left first above; they get third arguments 1
                    // and 2.
                    SlaveItem slave2Item = groupsettings.gr.get(0).slave.items.get(1);

                    surroundRequest = new SurroundSetRequest(groupsettings, isStandAlone, 1);
                    sendMultiroomRequest(slave1Item.address, port, surroundRequest, multiroomCallback);

                    surroundRequest = new SurroundSetRequest(groupsettings, isStandAlone, 2);
                    sendMultiroomRequest(slave2Item.address, port, surroundRequest, multiroomCallback);

                    SpeakerModel slave1Model = SpeakerModel.fromName(slave1Item.model);
                    SpeakerModel slave2Model = SpeakerModel.fromName(slave2Item.model);

                    // A slave whose model is unknown, or whose default volume is negative, gets
                    // the row speaker's current volume instead; for example, with -1 from the
                    // model and a row volume of 12, it is set to 12.
                    int slave1defaultVolume = slave1Model != null ? slave1Model.getDefaultVolume() : -1;
                    int slave2defaultVolume = slave2Model != null ? slave2Model.getDefaultVolume() : -1;

                    sendMultiroomRequest(slave1Item.address, port,
                            new VolumeSetRequest(slave1defaultVolume < 0 ? defaultVolume : slave1defaultVolume, 0), null);
                    sendMultiroomRequest(slave2Item.address, port,
                            new VolumeSetRequest(slave2defaultVolume < 0 ? defaultVolume : slave2defaultVolume, 0), null);
                }
            }
        } else if (requestCode == MultiroomDialogFragment.NAVIGATION_DIALOG_REQUEST_CODE) {
            // The navigation dialog returns the chosen drawer position, and the activity navigates
            // to it.
            int position = data.getExtras().getInt("navigation_drawer_item_position");
            ((MediaBaseActivity) getActivity()).navigateToPosition(position);
        }
    }
}
