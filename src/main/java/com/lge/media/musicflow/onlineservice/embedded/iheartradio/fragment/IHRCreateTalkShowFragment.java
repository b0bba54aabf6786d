/*
 * Searches the catalog for talk shows, lists them, and on a tap turns the chosen show into a talk
 * station and plays its next episode. Each step is a request whose listener fires the next one:
 * profile check, talk "add", next episodes, stream URL, then playTalkShow. The listeners share
 * state through fields: mSelectedPosition picks the show, mTalkStation and mEpisodeList hold the
 * first station and episode, and mFirstTrackUrl and mPlayerKey hold the stream reply. updateData
 * needs all of these set, because once the player reports a successful start it builds the logging
 * info and the episode playlist from them.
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
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHREpisode;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRTalkShow;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRTalkStation;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IHRCreateTalkShowFragment extends IHRItemFragment<IHRTalkShow> {
    public static final String TAG = "IHRCreateTalkShowFragment";
    /**
     * Stream URL from the last getStreamUrl reply; it is played and is also the only entry of
     * mAppendTrackUrlList.
     */
    private String mFirstTrackUrl;
    private ArrayList<String> mAppendTrackUrlList = new ArrayList<>();
    private IHRTalkStation mTalkStation;
    private ArrayList<IHREpisode> mEpisodeList = new ArrayList<>();
    /**
     * Key returned with the stream URL, later passed into the logging info built in updateData.
     */
    private String mPlayerKey;
    /**
     * The search text travels in the arguments Bundle under "search_text" so onCreate can read it
     * back.
     */
    public static IHRCreateTalkShowFragment newInstance(String searchText) {
        IHRCreateTalkShowFragment fragment = new IHRCreateTalkShowFragment();
        Bundle args = new Bundle();
        args.putString("search_text", searchText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String searchText = getArguments().getString("search_text");

        // The search starts as soon as the fragment is created; results are appended to mDataList
        // rather than replacing it, then the list is redrawn.
        new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                OnlineListDataReader<IHRTalkShow> reader = new OnlineListDataReader<>(IHRTalkShow.class, "talkShows");
                List<IHRTalkShow> dataList = reader.readList(response);
                mDataList.addAll(dataList);
                refreshDataList();
            }
        })
                .setSecureApi("catalog", "searchAll")
                .setApiKey()
                .setSearch(searchText)
                .addParameter("queryTalkShow", true)
                .send();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // view type 0 is a list item row
        if(holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            itemViewHolder.title.setText(mDataList.get(position).title);
            itemViewHolder.subtitle.setText(mDataList.get(position).subtitle);
            // The duration field is hidden for every row; only title, subtitle and cover are
            // shown.
            itemViewHolder.duration.setVisibility(View.GONE);

            if(mDataList.size() <= position) {
                loadCoverArtSmall(getActivity(), itemViewHolder.cover, null);
            } else {
                // w=100 asks the image scaler for a 100-pixel-wide cover. imagePath is encoded as
                // the img parameter.
                loadCoverArtSmall(getActivity(), itemViewHolder.cover, "http://img.iheart.com/api/imscale?w=100&img=" + getImageURL(mDataList.get(position).imagePath));
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The tapped position is kept so the later listeners, which run after each network reply,
        // know which show was chosen.
        mSelectedPosition = position;

        // The profile is fetched first so its preferences decide whether the station is created.
        new IHRRequest.Builder(getActivity(), mProfileListener)
                .setSecureApi("profile_v1", mIhrDB.getProfileId(), "getProfile")
                .setApiKey()
                .setAccount(mIhrDB, true)
                .setProfile()
                .send();
    }

    /**
     * "preferences" arrives as a JSON string inside the response, so it is parsed a second time. A
     * missing key or bad JSON shows the explicit-content alert, and nothing plays.
     */
    private OnlineServiceRequest.Listener mProfileListener = new OnlineServiceRequest.SimpleListener() {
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
                    // Any non-zero value, for example 1, lets the talk station be created.
                    addTalkByOnClick();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showExplicitAlertDialog();
            }
        }
    };

    /**
     * Posts a talk "add" for the selected show's id; isAdded stops the request when the fragment
     * is no longer attached and getActivity would return null.
     */
    public void addTalkByOnClick() {
        if(isAdded()) {
            new IHRRequest.Builder(getActivity(), mStationListListener)
                    .setSecureApi("talk", mIhrDB.getProfileId(), "add")
                    .setPostMethod()
                    .setAccount(mIhrDB, true)
                    .setTalkShow(mIhrDB, mDataList.get(mSelectedPosition).id)
                    .send();
        }
    }

    private OnlineServiceRequest.Listener mStationListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            OnlineListDataReader<IHRTalkStation> reader = new OnlineListDataReader<>(IHRTalkStation.class, "talkStations");
            List<IHRTalkStation> dataList = reader.readList(response);
            // Only the first talk station in the reply is used; its id drives the episode request
            // and the later stream and logging calls.
            mTalkStation = dataList.get(0);

            if(isAdded()) {
                new IHRRequest.Builder(getActivity(), mEpisodeListener)
                        .setSecureApi("talk", mIhrDB.getProfileId(), mTalkStation.talkStationId, "getNextEpisodes")
                        .setTalkStation(mIhrDB, mTalkStation.talkStationId)
                        .send();
            }
        }
    };

    private OnlineServiceRequest.Listener mEpisodeListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            // Cleared first so index 0 always holds the episode from this reply, not one from an
            // earlier tap.
            mEpisodeList.clear();
            OnlineListDataReader<IHREpisode> reader = new OnlineListDataReader<>(IHREpisode.class, "episodes", "talkStations");
            List<IHREpisode> list = reader.readListForRecursive(response);
            // Nothing is played when the station has no next episode.
            if (list.isEmpty()) {
                return;
            }
            mEpisodeList.add(list.get(0));

            if(isAdded()) {
                // The same PLAYED_FROM_CT value is passed again to makeIHRLoggingInfo in
                // updateData.
                new IHRRequest.Builder(getActivity(), mStreamListener)
                        .setSecureApi("subscription", "getStreamUrl")
                        .setPostMethod()
                        .setAccount(mIhrDB, true)
                        .setStream(mTalkStation.talkStationId, mEpisodeList.get(0).episodeId, IHRPlayer.PLAYED_FROM_CT)
                        .send();
            }
        }
    };

    private OnlineServiceRequest.Listener mStreamListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            OnlineDataReader<String> reader = new OnlineDataReader<>(String.class, "url");
            mFirstTrackUrl = reader.readFromTag(response);

            OnlineDataReader<String> playerKeyReader = new OnlineDataReader<>(String.class, "playerKey");
            mPlayerKey = playerKeyReader.readFromTag(response);

            // The append list is rebuilt to hold just this URL, so it holds one entry for the
            // single episode in mEpisodeList.
            mAppendTrackUrlList.clear();
            mAppendTrackUrlList.add(mFirstTrackUrl);

            // Play info carries the session and profile ids with the talk station id; "CT" is
            // passed in place of a station type.
            String playInfo = IHRPlayer.makeIHRPlayInfo(1, mIhrDB.getSessionId(), mIhrDB.getProfileId(),
                    "CT", mTalkStation.talkStationId, mIhrDB.getProfileId());

            playTalkShow(mFirstTrackUrl, playInfo);
        }
    };

    @Override
    public void updateData(final MultiroomResponse<?> response, InetSocketAddress sourceAddress) {
        // A missing or cleared activity reference means the screen is gone, so the reply is
        // dropped.
        if (mActivityReference == null || mActivityReference.get() == null) return;
        // The handler body is posted to the UI thread because it updates the activity's views.
        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override public void run() {

                // Only a successful ContentsProviderPlayResponse moves on; other response types
                // and failed results do nothing.
                if (response instanceof ContentsProviderPlayResponse) {
                    ContentsProviderPlayResponse cpResponse = (ContentsProviderPlayResponse) response;
                    if (cpResponse.isResultOk()) {
                        mActivityReference.get().setCPView(getTrack(), true);
                        mActivityReference.get().showSlidingUpPane();

                        String loggingInfo = IHRPlayer.makeIHRLoggingInfo(IHRPlayer.PLAYED_FROM_CT, mPlayerKey, mEpisodeList.get(0).episodeId, mTalkStation.talkStationId, 0, 0, 0,  0, "");

                        // The selected show's title is passed along with the station id, the URL
                        // list and the episode list.
                        addPlaylistForEpisode(mTalkStation.talkStationId, mAppendTrackUrlList, mEpisodeList, mDataList.get(mSelectedPosition).title, loggingInfo);
                    }
                }
            }
        });
    }

    /**
     * Builds the now-playing item from the selected show; a null imagePath becomes an empty string
     * because Uri.parse does not accept null.
     */
    public AudioItem getTrack() {
        String title = mDataList.get(mSelectedPosition).title;
        String coverPath = mDataList.get(mSelectedPosition).imagePath;
        return new AlbumArtItem(title, "",
                Uri.parse(coverPath == null ? "" : coverPath), "", 0L, null, "");
    }
}
