/*
 * Lists the talk shows of one iHeartRadio talk category and plays a tapped show through a chain of
 * requests. The category id comes from the fragment arguments, and the show list is loaded once in
 * onCreate. A tap loads the profile, adds the show as a talk station, then fetches that station's
 * next episodes. If the first episode has a direct non-file URL it is played as is; otherwise a
 * stream URL is requested first. The listeners share state through mTalkStation, mEpisodeList, the
 * URL lists and mPlayableType, which updateData reads when the player answers, to build the
 * playlist entry.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHREpisode;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRShow;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRTalkStation;
import com.lge.media.musicflow.onlineservice.embedded.playlists.OnlinePlaylist;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IHRTalkShowsListFragment extends IHRItemFragment<IHRShow> {

    public static final String TAG = "IHRTalkShowsListFragment";
    private static final String KEY_CATEGORY_ID = "category_id";
    /**
     * Category whose shows are listed; read from the arguments in onCreate and sent as the
     * categoryId parameter.
     */
    private int mCategoryId;
    /**
     * Replaced by each non-empty getNextEpisodes response; index 0 is the episode that is played
     * and shown, so readers need a successful episode response first.
     */
    private ArrayList<IHREpisode> mEpisodeList = new ArrayList<>();
    /**
     * Holds only the first episode's externalUrl and is used as the stream list when mPlayableType
     * is 0.
     */
    private ArrayList<String> mEpisodeURLs = new ArrayList<>();
    /**
     * Holds the single URL returned by getStreamUrl and is used as the stream list for every type
     * other than 0.
     */
    private ArrayList<String> mExternalEpisodoURLs = new ArrayList<>();
    /**
     * Refilled together with mExternalEpisodoURLs from the same stream response.
     */
    private ArrayList<String> mPlayerKeyList = new ArrayList<>();
    /**
     * Set by mEpisodeListener; processPlay and updateData dereference it, so they must run after a
     * successful episode response.
     */
    private IHRTalkStation mTalkStation = null;
    private ArrayList<OnlinePlaylist> mStreamingUrlList = new ArrayList<>();
    private int mPlayableType = -1;	// -1: not playable, 0: external URL, 1: file URL, 2: no URL

    /**
     * The category id travels in the arguments Bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static IHRTalkShowsListFragment newInstance(int categoryId) {
        IHRTalkShowsListFragment fragment = new IHRTalkShowsListFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CATEGORY_ID, categoryId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCategoryId = getArguments().getInt(KEY_CATEGORY_ID);
        new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {

            @Override
            public void onSuccess(String response) {
                // Appends rather than replaces, so the shows add to whatever mDataList already
                // holds; onDetach is what empties it.
                mDataList.addAll(new OnlineListDataReader<IHRShow>(IHRShow.class, "shows", "categories").readListForRecursive(response));
                refreshDataList();
            }
        }).setSecureApi("talk", "getCategory")
                .addParameter("categoryId", mCategoryId)
                .addParameter("includeShow", true)
                .addParameter("showSortKey", "POPULARITY").send();
    }

    @Override
    public void onDetach() {
        // Empties the list and switches to the empty view when the fragment leaves its activity.
        mDataList.clear();
        setEmptyView();
        super.onDetach();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The tapped position is kept in a field because the profile and play callbacks read
        // mSelectedPosition later instead of receiving it.
        mSelectedPosition = position;
        new IHRRequest.Builder(getActivity(), mProfileListener)
                .setSecureApi("profile_v1", mIhrDB.getProfileId(), "getProfile")
                .setApiKey()
                .setAccount(mIhrDB, true)
                .setProfile()
                .send();
    }

    public void playMusicByOnClick(int position) {
        // Only -1 (no episode clips) stops here with a toast; types 0, 1 and 2 all continue and
        // add the show as a talk station.
        if (checkPlayable(position) < 0) {
            makeToast(getString(R.string.iheartradio_info_not_yet_supported));
        } else {
            if (isAdded()) {
                // Add the show as a talk station, then fetch its episodes
                new IHRRequest.Builder(getActivity(), mStationListListener)
                        .setSecureApi("talk", mIhrDB.getProfileId(), "add")
                        .setPostMethod()
                        .setTalkShow(mIhrDB, mDataList.get(position).id)
                        .send();
            }
        }
    }

    /**
     * Needs mTalkStation to be set, which only happens after mEpisodeListener has received a
     * non-empty episode list.
     */
    void processPlay(String episodeURL) {
        playTalkShow(episodeURL, IHRPlayer.makeIHRPlayInfoForTalk(1,
                mIhrDB.getSessionId(),
                mIhrDB.getProfileId(),
                "CT",
                mTalkStation.talkStationId,
                mIhrDB.getProfileId()));
    }

    @Override
    public void updateData(final MultiroomResponse<?> multiroomResponse, InetSocketAddress address) {
        // Stops when the activity has been released, because every step below goes through it.
        if(mActivityReference == null || mActivityReference.get() == null) return;
        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only play responses from the player build the playlist; other multiroom
                // responses are ignored.
                if (multiroomResponse instanceof ContentsProviderPlayResponse) {
                    AudioItem audioItem = getTrack();
                    mActivityReference.get().setCPView(audioItem, true);
                    mActivityReference.get().showSlidingUpPane();

                    String loggingInfo;
                    ArrayList<String> streamUrl;
                    String contextUri;

                    // For type 0 the context is the first episode's showId and the list is
                    // mEpisodeURLs; otherwise it is the id of the tapped show and the list holds
                    // the fetched stream URL. Both lists hold one entry.
                    if (mPlayableType == 0) {
                        loggingInfo = IHRPlayer.makeIHRLoggingInfoForTalk(IHRPlayer.PLAYED_FROM_CT,
                                mEpisodeList.get(0).episodeId,
                                mTalkStation.talkStationId,
                                0,
                                mTalkStation.seedShow);
                        contextUri = "" + mEpisodeList.get(0).showId;
                        streamUrl = mEpisodeURLs;
                    } else {
                        loggingInfo = IHRPlayer.makeIHRLoggingInfoForTalk(IHRPlayer.PLAYED_FROM_CT,
                                mEpisodeList.get(0).episodeId,
                                mTalkStation.talkStationId,
                                0,
                                mTalkStation.seedShow);
                        contextUri = "" + mDataList.get(mSelectedPosition).id;
                        streamUrl = mExternalEpisodoURLs;
                    }

                    addPlaylistForEpisode(contextUri, streamUrl, mEpisodeList, mTalkStation.name, loggingInfo);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            IHRShow data = mDataList.get(position);
            EmbeddedBaseFragment.ItemViewHolder dataHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            dataHolder.title.setText(data.title);
            dataHolder.subtitle.setText(data.description);
            dataHolder.duration.setVisibility(View.GONE);
            // The cover goes through the imscale endpoint at width 100, with the show's image
            // path, after getImageURL, as its img parameter.
            loadCoverArtSmall(getActivity(), dataHolder.cover, "http://img.iheart.com/api/imscale?w=100&img=" + getImageURL(data.imagePath));
        }
    }

    /**
     * Builds the now-playing item from the first episode: title, image and episodeId. A null image
     * becomes an empty Uri.
     */
    public AudioItem getTrack() {
        String imageUrl = null;
        if (mEpisodeList.get(0) != null) {
            imageUrl = mEpisodeList.get(0).image;
        }
        return new AlbumArtItem(mEpisodeList.get(0).title, "",
                Uri.parse(imageUrl != null ? imageUrl : ""), "", 0,
                null, String.valueOf(mEpisodeList.get(0).episodeId));
    }

    /**
     * Classifies the first episode clip of the show. A URL starting with "file" gives 1, any other
     * URL (for example one starting with "http") gives 0, a null URL gives 2, and a show without
     * clips gives -1. The result is also stored in mPlayableType.
     */
    public int checkPlayable(int position) {
        if (mDataList.get(position).episodeclips != null) {
            String externalUrl = mDataList.get(position).episodeclips.get(0).externalUrl;
            if (externalUrl != null) {
                if (externalUrl.startsWith("file")) {
                    mPlayableType = 1;
                } else {
                    mPlayableType = 0;		// externalUrl is supported playable
                }
            } else {
                mPlayableType = 2;
            }
        } else {
            mPlayableType = -1;
        }

        return mPlayableType;
    }

    /**
     * "preferences" holds a JSON string, so it is parsed a second time. custom.radio equal to 0
     * shows the explicit alert instead of playing. A parse error shows the explicit alert as well.
     */
    private OnlineServiceRequest.Listener mProfileListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject prefObject = new JSONObject(jsonObject.getString("preferences"));
                if (prefObject.getInt("custom.radio") == 0) {
                    showExplicitAlertDialog();
                } else if (isAdded()) {
                    // Uses the position saved in onItemClick, since this callback carries only the
                    // profile response.
                    playMusicByOnClick(mSelectedPosition);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showExplicitAlertDialog();
            }
        }
    };

    /**
     * Handles the response to the talk "add" request; the first returned station is the one whose
     * next episodes are fetched.
     */
    private OnlineServiceRequest.Listener mStationListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            OnlineListDataReader<IHRTalkStation> talkStationReader = new OnlineListDataReader<IHRTalkStation>(IHRTalkStation.class, "talkStations");
            List<IHRTalkStation> stationList = talkStationReader.readList(response);

            String stationId = stationList.get(0).talkStationId;
            if (isAdded()) {
                new IHRRequest.Builder(getActivity(), mEpisodeListener)
                        .setSecureApi("talk", mIhrDB.getProfileId(), stationId, "getNextEpisodes")
                        .setTalkStation(mIhrDB, stationId)
                        .send();
            }

        }
    };

    private OnlineServiceRequest.Listener mEpisodeListener = new OnlineServiceRequest.SimpleListener() {

        @Override
        public void onFailure(int error) {
            // Posted to the main looper because the toast must be shown on the UI thread.
            // onSuccess below also calls this directly when no episode is returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        makeToast(getString(R.string.iheartradio_info_no_seed_to_play));
                    }
                }
            });
        }

        @Override
        public void onSuccess(String response) {
            OnlineListDataReader<IHRTalkStation> talkStationReader = new OnlineListDataReader<IHRTalkStation>(IHRTalkStation.class, "talkStations");
            OnlineListDataReader<IHREpisode> episodeReader = new OnlineListDataReader<IHREpisode>(IHREpisode.class, "episodes", "talkStations");
            List<IHRTalkStation> stationList = talkStationReader.readList(response);
            List<IHREpisode> episodes = episodeReader.readListForRecursive(response);
            // No next episode is handled like a failed request.
            if (episodes.isEmpty()) {
                onFailure(0);
                return;
            }
            mTalkStation = stationList.get(0);
            // The cast expects readListForRecursive to return an ArrayList.
            mEpisodeList = (ArrayList<IHREpisode>) episodes;
            mEpisodeURLs.clear();
            mEpisodeURLs.add(mEpisodeList.get(0).externalUrl);

            // Recomputes the type from the fetched episode, overriding what checkPlayable stored
            // for the list clip; updateData later reads this value.
            if (mEpisodeList.get(0) != null) {
                if (mEpisodeList.get(0).externalUrl != null) {
                    if (mEpisodeList.get(0).externalUrl.startsWith("file")) {
                        mPlayableType = 1;
                    } else {
                        mPlayableType = 0;
                    }
                } else {
                    mPlayableType = 2;
                }
            } else {
                mPlayableType = -1;
            }

            // Only type 0 plays the episode URL directly; every other type first asks the
            // subscription API for a stream URL.
            if (mPlayableType == 0) {
                processPlay(mEpisodeList.get(0).externalUrl);
            } else {
                if (isAdded()) {
                    new IHRRequest.Builder(getActivity(), mStreamListener)
                            .setSecureApi("subscription", "getStreamUrl")
                            .setPostMethod()
                            .setAccount(mIhrDB, true)
                            .setStream("" + mEpisodeList.get(0).showId, mEpisodeList.get(0).episodeId, IHRPlayer.PLAYED_FROM_CT)
                            .send();
                }
            }
        }
    };

    private OnlineServiceRequest.Listener mStreamListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            // Clearing first keeps each list at a single entry, the URL and playerKey of the
            // latest stream response.
            mExternalEpisodoURLs.clear();
            mPlayerKeyList.clear();
            String externalUrl = new OnlineDataReader<>(String.class, "url").readFromTag(response);
            mExternalEpisodoURLs.add(externalUrl);
            mPlayerKeyList.add((new OnlineDataReader<>(String.class, "playerKey").readFromTag(response)));
            processPlay(externalUrl);
        }
    };
}
