/*
 * Shows a dialog in which the user picks which speakers join a master speaker's group, and keeps
 * the master's now-playing panel current while it is open. newInstance packs the master id, track
 * text and speaker list into arguments. onCreate unpacks them, takes the master's entry out of the
 * list, presets each remaining speaker's checked flag and sorts the list. createDialog builds the
 * views and a GroupingAdapter over that same list, whose row clicks flip the checked flags in
 * place. Between onStart and onStop a socket listener updates title, artist, cover art and source
 * from the master's messages and redraws through refreshDisplay, and OK hands the edited list back
 * to the target fragment.
 */
package com.lge.media.musicflow.speaker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.ContentsProviderInfoRequest;
import com.lge.media.musicflow.route.model.ContentsProviderInfoResponse;
import com.lge.media.musicflow.route.model.FunctionInfoResponse;
import com.lge.media.musicflow.route.model.MultiroomRequest;
import com.lge.media.musicflow.route.model.PlayInfoRequest;
import com.lge.media.musicflow.route.model.PlayInfoResponse;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class GroupingDialogFragment extends MultiroomDialogFragment {

    /**
     * Message types the listener subscribes to; the same array goes to both register and
     * unregister so the two calls stay paired.
     */
    private final static RouteMessageType[] messageTypes = new RouteMessageType[]{
            RouteMessageType.FUNC_INFO,
            RouteMessageType.PLAY_INFO,
            RouteMessageType.PLAY_INFO_REQ,
            RouteMessageType.CP_INFO_REQ
    };

    /**
     * Candidate speakers after onCreate has removed the master; the adapter shows this list and
     * the OK button returns it, so checked flags set in rows are what the caller receives.
     */
    public ArrayList<SpeakerInfo2> speakers;
    /**
     * Set in onCreate when the master's role is TX_MASTER; it then limits the list to speakers
     * already in the master's group and is returned with the result.
     */
    public boolean txMasterPresent;
    /**
     * Group id of the master, compared against each candidate to preset checked flags and to hide
     * checkboxes of speakers in other groups.
     */
    public int masterGroupId;
    public UUID masterUuid;
    public int[] functionList;
    /**
     * Source id of the master, read by refreshDisplay through SourceType.fromId; seeded from the
     * master entry and replaced by each FunctionInfoResponse from the master.
     */
    public int function;
    /**
     * Passed to the SourceType title lookups in refreshDisplay; copied from the master entry in
     * onCreate.
     */
    public int modelNumber;
    public ImageView coverArtView;
    public TextView trackTitleView;
    public TextView trackInfoView;
    public LinearLayout speakerInfoLayout;
    public String masterName;
    public int iconRes;
    /**
     * Track text shown in the panel; onCreate replaces these defaults with the argument values,
     * and the listener updates them only when a master message differs.
     */
    public String coverArt = "";
    public String artist = "";
    public String title = "";

    private AsyncSocketManager.MessageCallback socketListener = new AsyncSocketManager.MessageCallback() {

        @Override
        public void onMessage(final InetSocketAddress address, Object message) {
            boolean changed = false;

            if (message instanceof PlayInfoResponse) {
                PlayInfoResponse response = (PlayInfoResponse) message;
                // Only messages from the master speaker are shown
                if (!getMediaRouteMap().get(masterUuid).getAddress()
                        .equals(address.getAddress())) {
                    return;
                }
                PlayInfoResponse.Data data = response.data;
                // Google Cast playback
                if (data.cptype == 7) {
                    title = getResources().getString(R.string.google_cast_title);
                    if (!response.getAppName().equals("")) {
                        artist = getString(R.string.google_cast_playback_app_name) + " "
                                + response.getAppName();
                    } else {
                        artist = "";
                    }
                    // The Cast case always counts as a change, so every such reply redraws even if
                    // the text is the same.
                    changed = true;
                } else {
                    if (!title.equals(data.title)) {
                        title = data.title;
                        changed = true;
                    }
                    if (!artist.equals(data.artist)) {
                        artist = data.artist;
                        changed = true;
                    }
                    // A null album art keeps the previous cover rather than clearing it.
                    if (data.albumart != null && !data.albumart.equals(coverArt)) {
                        coverArt = data.albumart;
                        changed = true;
                    }
                }
            } else if (message instanceof FunctionInfoResponse) {
                final FunctionInfoResponse response = (FunctionInfoResponse) message;
                // Runs on the main looper because it redraws and sends a follow-up request; the
                // master check is repeated inside the posted task.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getMediaRouteMap().get(masterUuid).getAddress()
                                .equals(address.getAddress())) {
                            function = response.getFunction();
                            refreshDisplay();

                            // Ask for the track info of the new source
                            MultiroomRequest request;
                            // Only DLNA and CP sources get a track-details request; for any other
                            // function the redraw just done is final. The request goes back to the
                            // same address the reply came from.
                            if (response.getFunction() == SourceType.DLNA.id) {
                                request = new PlayInfoRequest();
                            } else if (response.getFunction() == SourceType.CP.id) {
                                request = new ContentsProviderInfoRequest();
                            } else {
                                return;
                            }
                            AsyncSocketManager.getInstance().send(address, request);
                        }
                    }
                });
                // Returns here so the change-driven redraw below is not posted a second time.
                return;
            } else if (message instanceof ContentsProviderInfoResponse) {
                ContentsProviderInfoResponse response = (ContentsProviderInfoResponse) message;
                if (!getMediaRouteMap().get(masterUuid).getAddress()
                        .equals(address.getAddress())) {
                    return;
                }
                ContentsProviderInfoResponse.Data data = response.data;
                if (!title.equals(data.title)) {
                    title = data.title;
                    changed = true;
                }
                if (!artist.equals(data.artist)) {
                    artist = data.artist;
                    changed = true;
                }
                if (data.albumart != null && !data.albumart.equals(coverArt)) {
                    coverArt = data.albumart;
                    changed = true;
                }
            } else {
                // Any other message type is ignored.
                return;
            }

            if (changed) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDisplay();
                    }
                });
            }
        }
    };


    /**
     * Packs the arguments that onCreate reads back under the same keys; the speaker list is copied
     * into a new ArrayList because the bundle stores that type, and masterId must be non-null
     * since it is turned into a string.
     */
    public static GroupingDialogFragment newInstance(
            UUID masterId, List<SpeakerInfo2> data, String coverArt, String artist, String title) {

        GroupingDialogFragment fragment = new GroupingDialogFragment();
        Bundle args = new Bundle();

        args.putString("cover_art", coverArt);
        args.putString("artist", artist);
        args.putString("title", title);
        args.putString("master_uuid", masterId.toString());
        args.putParcelableArrayList("speaker_info", new ArrayList<>(data));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Redraws the master panel from function, title, artist and coverArt. DLNA and CP show the
     * track line and the cover art, falling back to the default album drawable when the URL is
     * null or empty; Cast shows its icon; every other source hides the track line, shows its own
     * icon and overwrites title with the source name. Views must already be found, which
     * createDialog does before its first call.
     */
    private void refreshDisplay() {
        // A refresh posted by a message that came in as the dialog was closing finds it gone.
        if (!isAdded()) {
            return;
        }
        SourceType sourceType = SourceType.fromId(this.function);

        switch (sourceType) {

            case DLNA:
            case CP:
                trackInfoView.setVisibility(View.VISIBLE);

                (coverArt != null && !coverArt.isEmpty()
                        ? Picasso.with(mActivityReference.get()).load(coverArt)
                                .placeholder(R.drawable.ic_panel_album_art_default)
                                .error(R.drawable.ic_panel_album_art_default)
                        : Picasso.with(mActivityReference.get()).load(R.drawable.ic_panel_album_art_default))
                        .fit().into(coverArtView);
                // The accessibility label is skipped while the title is still the select-a-song
                // prompt, leaving the previous description.
                if (!getString(R.string.select_song_to_play).equals(title)){
                    speakerInfoLayout.setContentDescription(getString(R.string.label_group_speaker_info, masterName, title));
                }
                break;
            case C4A:
                trackInfoView.setVisibility(View.VISIBLE);
                Picasso.with(mActivityReference.get()).load(R.drawable.speaker_function_googlecast).fit().into(coverArtView);
                break;
            case OPTICAL1:
            case OPTICAL2:
                // For optical and HDMI inputs updateTitleForModel is called with a flag computed
                // from the master's functionList before getNewTitleRes, so the title is read after
                // that update.
                boolean hasMoreThanTwoOptical = ProductInfoResponse.hasMoreThanTwoOptical(functionList);
                sourceType.updateTitleForModel(hasMoreThanTwoOptical, this.modelNumber);
                title = getString(sourceType.getNewTitleRes(this.modelNumber));
                showCoverArt(sourceType.speakerIconRes);

                break;
            case HDMI1:
            case HDMI2:
            case HDMI3:
                boolean hasMoreThanTwoHdmi = ProductInfoResponse.hasMoreThanTwoHDMI(functionList);
                sourceType.updateTitleForModel(hasMoreThanTwoHdmi, this.modelNumber);
                title = getString(sourceType.getNewTitleRes(this.modelNumber));
                showCoverArt(sourceType.speakerIconRes);
                break;
            default:
                title = getString(sourceType.getNewTitleRes(this.modelNumber));
                showCoverArt(sourceType.speakerIconRes);
                break;
        }
        // Set after the switch so each branch's title change is shown; artist is set even when the
        // track line is hidden.
        trackInfoView.setText(artist);
        trackTitleView.setText(title);
    }

    /**
     * Hides the track line but keeps its space (INVISIBLE, not GONE) and loads the given icon into
     * the cover view.
     */
    public void showCoverArt(int iconResId) {
        trackInfoView.setVisibility(View.INVISIBLE);
        Picasso.with(mActivityReference.get()).load(iconResId).fit().into(coverArtView);
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Grouping dialog title
        builder.setCustomTitle(
                DeviceUtils.createTitleView(getActivity(), getString(R.string.grouping)));

        View view = inflater.inflate(R.layout.dialog_grouping, null);

        if (view != null) {
            // Set Master Speaker Icon
            ((ImageView) view.findViewById(R.id.grouping_master_speaker_icon)).setBackgroundResource(iconRes);

            // Set Master Speaker Name
            ((TextView) view.findViewById(R.id.grouping_master_speaker_name)).setText(masterName);

            coverArtView = (ImageView) view.findViewById(R.id.grouping_master_cover_art);
            trackTitleView = (TextView) view.findViewById(R.id.grouping_master_track_title);
            trackInfoView = (TextView) view.findViewById(R.id.grouping_master_track_info);
            speakerInfoLayout = (LinearLayout) view.findViewById(R.id.speaker_info_layout);

            refreshDisplay();

            ListView listView = (ListView) view.findViewById(android.R.id.list);
            // The adapter is backed by the speakers field itself, so row clicks change the same
            // objects the OK button returns.
            listView.setAdapter(new GroupingAdapter(getActivity()));

            ViewCompat.setNestedScrollingEnabled(listView, true);

            // Slave 타이틀 off.
            DeviceUtils.setHidden(view.findViewById(R.id.slave_title_textview));
        }

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel returns no result; checked flags flipped in the rows stay on the retained
                // objects but are not sent.
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putParcelableArrayListExtra("grouping_list_result", speakers);
                data.putExtra("grouping_master_id_list_result", masterUuid);
                data.putExtra("grouping_tx_master_result", txMasterPresent);
                // Calls the target fragment directly with result code 103 and the extras above, so
                // a target fragment must have been set by the caller.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 103, data);
                dialog.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle bundle = getArguments();
        coverArt = bundle.getString("cover_art");
        artist = bundle.getString("artist");
        title = bundle.getString("title");
        masterUuid = UUID.fromString(bundle.getString("master_uuid"));
        speakers = bundle.getParcelableArrayList("speaker_info");

        // Set master data and remove that data from list
        Iterator<SpeakerInfo2> iterator = speakers.iterator();

        // Copies the master's fields and removes its entry, stopping at the first match; if no
        // entry matches, the master fields keep their defaults, such as group 0.
        while (iterator.hasNext()) {
            SpeakerInfo2 speakerInfo = iterator.next();
            if (masterUuid.equals(speakerInfo.deviceUuid)) {
                masterGroupId = speakerInfo.groupId;
                iconRes = ProductModel.getIconRes(speakerInfo.modelName);
                masterName = speakerInfo.name;
                function = speakerInfo.functionType;
                functionList = speakerInfo.functionList;
                modelNumber = speakerInfo.modelNumber;
                if (speakerInfo.role == ProductInfoResponse.Role.TX_MASTER) {
                    txMasterPresent = true;
                }
                iterator.remove();
                break;
            }
        }

        iterator = speakers.iterator();

        // Set rest
        while (iterator.hasNext()) {
            SpeakerInfo2 speakerInfo = iterator.next();
            // A speaker starts checked only if it is a SLAVE in the master's group.
            speakerInfo.checked = speakerInfo.role == ProductInfoResponse.Role.SLAVE
                    && masterGroupId == speakerInfo.groupId;
            // Parsed as (txMasterPresent && !checked) || role == TX_MASTER: other TX masters are
            // always dropped, and under a TX master only already-grouped slaves stay. Example with
            // a TX master in group 5: a slave in group 5 stays checked, a slave in group 3 is
            // removed; with a plain master the group-3 slave stays, unchecked.
            if (txMasterPresent && !speakerInfo.checked || speakerInfo.role == ProductInfoResponse.Role.TX_MASTER) {
                iterator.remove();
            }
        }

        // Sorts by name, and speakers with equal names by address, so rows keep a stable order.
        Collections.sort(speakers, new Comparator<SpeakerInfo2>() {

            @Override
            public int compare(SpeakerInfo2 lhs, SpeakerInfo2 rhs) {
                if (lhs.name.equals(rhs.name)) {
                    return DeviceUtils.compareAddresses(
                            lhs.address.getAddress(), rhs.address.getAddress());
                }
                return lhs.name.compareTo(rhs.name);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener receives master messages only between onStart and onStop.
        registerSocketMessagesListener(messageTypes, socketListener);
    }

    @Override
    public void onStop() {
        unregisterSocketMessagesListener(messageTypes, socketListener);
        super.onStop();
    }

    /**
     * Binds each speaker to a row with icon, name and checkbox; the checked state lives on the
     * SpeakerInfo2, not on the view, so recycled rows redraw correctly.
     */
    private class GroupingAdapter extends ArrayAdapter<SpeakerInfo2> {

        public GroupingAdapter(Context context) {
            super(context, R.layout.item_grouping_list, speakers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            if (convertView == null) {
                // Rows come from item_slave_list inflated here; a recycled convertView is reused
                // as is and fully rebound below.
                convertView = inflater.inflate(R.layout.item_slave_list, parent, false);
            }

            final SpeakerInfo2 speaker = speakers.get(position);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.slave_list_item_image);
            imageView.setBackgroundResource(ProductModel.getNormalIconRes(speaker.modelName));
            imageView.setVisibility(View.VISIBLE);

            TextView titleTextview = (TextView) convertView.findViewById(R.id.slave_list_item_title);
            titleTextview.setText(speaker.name);


            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.slave_select_checkbox);
            // The checkbox is hidden for a speaker in another nonzero group or in demo mode.
            // Example with master group 5: group 3 hides it, group 0 or 5 shows it.
            if ((masterGroupId != speaker.groupId && speaker.groupId > 0) || speaker.demoMode) {
                checkBox.setVisibility(View.INVISIBLE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
            }
            checkBox.setChecked(speaker.checked);

            LinearLayout itemLayout = (LinearLayout)convertView.findViewById(R.id.slave_list_item_layout);
            // The listener is set again on every bind because the row may be reused for another
            // speaker; clicks on rows with a hidden checkbox do nothing.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    speaker.checked = !speaker.checked;
                    checkBox.setChecked(speaker.checked);
                }
            });

            return convertView;
        }
    }
}
