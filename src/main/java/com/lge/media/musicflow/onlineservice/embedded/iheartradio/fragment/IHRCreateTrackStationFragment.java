/*
 * Searches tracks, lists them, and on a tap creates a custom radio station seeded by the chosen
 * track and starts playing it. Requests run as a chain, each listener firing the next: profile
 * check, radio "add", getTracks, getStreamUrl, then playTrack. State flows through fields:
 * mSelectedPosition picks the track, mRadioStation and mRadioStationReqId hold the created
 * station, mTrackList its returned tracks, and mFirstTrackUrl and mPlayerKey the stream reply.
 * Every listener here extends DefaultListener, so a failed request anywhere in the chain shows the
 * create-station failure message. updateData finishes the flow once the player reports a
 * successful start.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRMessage;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRRadioStation;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRTrack;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IHRCreateTrackStationFragment extends IHRItemFragment<IHRTrack> {
    public static final String TAG = "IHRCreateTrackStationFragment";
    /**
     * Starts empty and is replaced in onCreate by the argument value.
     */
    private String mSearchText = "";
    /**
     * Tracks returned by getTracks for the new station; index 0 is the one streamed, shown and
     * logged.
     */
    private ArrayList<IHRTrack> mTrackList = new ArrayList<>();
    /**
     * URLs handed to addPlaylist; cleared when new tracks arrive and filled in updateData after
     * play succeeds.
     */
    private ArrayList<String> mAppendTrackUrlList = new ArrayList<>();
    /**
     * Copy of mRadioStation.radioStationID used for the stream request, the logging info and the
     * playlist.
     */
    private String mRadioStationReqId;
    private String mFirstTrackUrl;
    private IHRRadioStation mRadioStation;
    private String mPlayerKey;

    public static IHRCreateTrackStationFragment newInstance(String searchText) {
        IHRCreateTrackStationFragment fragment = new IHRCreateTrackStationFragment();
        Bundle args = new Bundle();
        args.putString("search_text", searchText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchText = getArguments().getString("search_text");

        // The search runs once on creation; its results are only ever appended to mDataList.
        new IHRRequest.Builder(getActivity(), mSearchResultListener)
                .setSecureApi("catalog", "searchTrack")
                .setApiKey()
                .setSearch(mSearchText)
                .send();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // view type 0 is a list item row
        if(holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            itemViewHolder.title.setText(mDataList.get(position).title);
            itemViewHolder.subtitle.setText(mDataList.get(position).artistName);
            itemViewHolder.duration.setVisibility(View.GONE);

            if(mDataList.size() <= position) {
                loadCoverArtSmall(getActivity(), itemViewHolder.cover, null);
            } else {
                // Cover URL built as in the talk-show list, from the track's imagePath.
                loadCoverArtSmall(getActivity(), itemViewHolder.cover, "http://img.iheart.com/api/imscale?w=100&img=" + getImageURL(mDataList.get(position).imagePath));
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        mSelectedPosition = position;
        // As with talk shows, the profile is read first so the custom.radio preference gates
        // station creation.
        new IHRRequest.Builder(getActivity(), mProfileListener)
                .setSecureApi("profile_v1", mIhrDB.getProfileId(), "getProfile")
                .setApiKey()
                .setAccount(mIhrDB, true)
                .setProfile()
                .send();
    }

    private OnlineServiceRequest.Listener mProfileListener = new DefaultListener() {
        @Override
        public void onSuccess(String response) {
            JSONObject rootJsonObject;
            try {
                rootJsonObject = new JSONObject(response);
                JSONObject prefJsonObject = new JSONObject(rootJsonObject.getString("preferences"));
                int customRadio = prefJsonObject.getInt("custom.radio");
                // a "custom.radio" preference of 0 shows the explicit-content alert instead
                if(customRadio == 0) {
                    showExplicitAlertDialog();
                } else {
                    playMusicByOnClick();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Unlike the talk-show screen, a missing key or unparsable preferences shows the
                // create-station failure message rather than the explicit alert.
                IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.BuildCreateCustomStationFail);
            }
        }
    };

    private void playMusicByOnClick() {
        if(isAdded()) {
            // Builds a POST radio "add" under the current profile; the station name is the
            // selected track's title.
            IHRRequest.Builder builder = new IHRRequest.Builder(getActivity(), mStationListListener)
                    .setSecureApi("radio", mIhrDB.getProfileId(), "add")
                    .setPostMethod()
                    .setAccount(mIhrDB, true);

            // A trackId of 0 is left out of the request; any other id, for example 12345, is sent
            // as the trackId parameter.
            if(mDataList.get(mSelectedPosition).trackId != 0) {
                builder = builder.addParameter("trackId", mDataList.get(mSelectedPosition).trackId);
            }

            builder.addParameter("name", mDataList.get(mSelectedPosition).title)
                    .send();

            // The progress message is shown right after the request is sent, before any reply
            // arrives.
            IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.BuildCreateCustomStation);
        }
    }

    private OnlineServiceRequest.Listener mSearchResultListener = new DefaultListener() {
        @Override
        public void onSuccess(String response) {
            OnlineListDataReader<IHRTrack> reader = new OnlineListDataReader<>(IHRTrack.class, "tracks");
            List<IHRTrack> dataList = reader.readList(response);
            mDataList.addAll(dataList);
            refreshDataList();

            if(isAdded()) {
                if(!mDataList.isEmpty()) {
                    // The getTrackByTrackId reply has no listener, so only the request itself
                    // takes effect; it goes out for the first result only, and not at all when the
                    // search returns nothing.
                    new IHRRequest.Builder(getActivity(), null)
                            .setSecureApi("catalog", "getTrackByTrackId")
                            .addParameter("trackId", mDataList.get(0).trackId)
                            .send();
                }
            }
        }
    };

    private OnlineServiceRequest.Listener mStationListListener = new DefaultListener() {
        @Override
        public void onSuccess(String response) {
            OnlineListDataReader<IHRRadioStation> reader = new OnlineListDataReader<>(IHRRadioStation.class, "radioStations");
            List<IHRRadioStation> dataList = reader.readList(response);
            // The first station in the reply is treated as the newly added one, and its id is kept
            // for the calls that follow.
            mRadioStation = dataList.get(0);
            mRadioStationReqId = mRadioStation.radioStationID;

            if(isAdded()) {
                new IHRRequest.Builder(getActivity(), mTrackListListener)
                        .setSecureApi("radio", mIhrDB.getProfileId(), mRadioStation.radioStationID, "getTracks")
                        .setApiKey()
                        .setAccount(mIhrDB, false)
                        .addParameter("variety", 1)
                        .addParameter("reqTracks", 1)
                        .send();
            }
        }
    };

    private OnlineServiceRequest.Listener mTrackListListener = new DefaultListener() {
        @Override
        public void onSuccess(String response) {
            // The getTracks reply is read as a radioStations list again, and its first entry
            // replaces mRadioStation and its id.
            OnlineListDataReader<IHRRadioStation> reader = new OnlineListDataReader<>(IHRRadioStation.class, "radioStations");
            List<IHRRadioStation> dataList = reader.readList(response);
            mRadioStation = dataList.get(0);
            mRadioStationReqId = mRadioStation.radioStationID;

            IHRTrack[] trackList = mRadioStation.tracks;
            // Both lists are cleared so a second tap does not mix tracks or URLs from an earlier
            // station.
            mTrackList.clear();
            mAppendTrackUrlList.clear();

            for(IHRTrack track : trackList) {
                mTrackList.add(track);
            }

            if(isAdded()) {
                // Only the first returned track is streamed.
                new IHRRequest.Builder(getActivity(), mStreamListener)
                        .setSecureApi("subscription", "getStreamUrl")
                        .setPostMethod()
                        .setAccount(mIhrDB, true)
                        .setStream(mRadioStationReqId, mTrackList.get(0).trackId, IHRPlayer.PLAYED_FROM_CR)
                        .send();
            }
        }
    };

    private OnlineServiceRequest.Listener mStreamListener = new DefaultListener() {
        @Override
        public void onSuccess(String response) {
            OnlineDataReader<String> reader = new OnlineDataReader<>(String.class, "url");
            mFirstTrackUrl = reader.readFromTag(response);

            OnlineDataReader<String> playerKeyReader = new OnlineDataReader<>(String.class, "playerKey");
            mPlayerKey = playerKeyReader.readFromTag(response);
            // The player key is also stored as the first track's externalTrackId, so it travels
            // with the track list into addPlaylist.
            mTrackList.get(0).externalTrackId = mPlayerKey;

            // Unlike the talk-show screen, the station type comes from the station object rather
            // than a fixed string.
            String playInfo = IHRPlayer.makeIHRPlayInfo(1, mIhrDB.getSessionId(), mIhrDB.getProfileId(),
                    mRadioStation.stationType, mRadioStation.radioStationID, mIhrDB.getProfileId());

            playTrack(mFirstTrackUrl, playInfo);
        }
    };

    @Override
    public void updateData(final MultiroomResponse<?> response, InetSocketAddress sourceAddress) {
        if (mActivityReference == null || mActivityReference.get() == null) return;
        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override public void run() {

                if (response instanceof ContentsProviderPlayResponse) {
                    ContentsProviderPlayResponse cpResponse = (ContentsProviderPlayResponse) response;
                    if (cpResponse.isResultOk()) {
                        mActivityReference.get().setCPView(getTrack(), true);
                        mActivityReference.get().showSlidingUpPane();
                        // The streamed URL enters the append list only here, once the player has
                        // confirmed the start.
                        mAppendTrackUrlList.add(mFirstTrackUrl);

                        // Logging info combines the player key, the first track's ids and preview
                        // path, the station id and the station's artistSeed.
                        String loggingInfo = IHRPlayer.makeIHRLoggingInfo(IHRPlayer.PLAYED_FROM_CR, mPlayerKey, mTrackList.get(0).trackId, mRadioStationReqId, mTrackList.get(0).artistId,
                                mRadioStation.artistSeed, 0, 0, mTrackList.get(0).previewPath);

                        addPlaylist(mRadioStationReqId, mAppendTrackUrlList, mTrackList, loggingInfo);
                    }
                }
            }
        });
    }

    /**
     * Describes the first track of the created station, not the tapped search result, for the
     * now-playing view.
     */
    public AudioItem getTrack() {
        return new AlbumArtItem(mTrackList.get(0).title, mTrackList.get(0).artistName,
                Uri.parse(mTrackList.get(0).imagePath), mTrackList.get(0).album, 0L, null, "");
    }

    /**
     * Shared failure handling: any listener built from this class reacts to an error code by
     * showing the create-station failure message.
     */
    private class DefaultListener extends OnlineServiceRequest.SimpleListener {
        @Override
        public void onFailure(int errorCode) {
            IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.BuildCreateCustomStationFail);
        }
    }
}
