/*
 * Lists the profile's talk stations in last-played order, fills in each station's show details one
 * request at a time, and starts playback of a station's next episode when its row is tapped.
 * onCreate loads the stations into mDataList, and continueToGetShow then walks them in order, so
 * mShowValueList grows as a list parallel to mDataList, with entry i describing station i. A tap
 * runs a profile check, then an episode request, then a stream-URL request, each started from the
 * previous listener. The stream result starts playback, and the later play response in updateData
 * fills the player view and playlist from the same selected position. Favorite and remove actions
 * from the row popup act on mSelectedPosition and run only once that station's show entry exists.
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
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRMessage;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHREpisode;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRShowRestValue;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRTalkStation;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mDataList and mSelectedPosition come from the parent class and are shared by every listener
 * below.
 */
public class IHRRecentTalkFragment extends IHRItemFragment<IHRTalkStation> implements IHRCommon {

    public static final String TAG = "IHRRecentTalkFragment";

    /**
     * The two characters are joined into the two-letter code "CT", which is used in the play info
     * and in the favorite paths.
     */
    private static final char IHR_SERVICE_TYPE = 'C';
    private static final char IHR_SERVICE_SUB_TYPE = 'T';

    /**
     * Holds show details per station, index-aligned with mDataList. Its size is the number of
     * stations fetched so far, which also picks the next station to fetch.
     */
    private ArrayList<IHRShowRestValue> mShowValueList = new ArrayList<>();
    /**
     * Rebuilt on each stream result to hold just the one stream URL that is passed to the
     * playlist.
     */
    private ArrayList<String> mAppendTrackUrlList = new ArrayList<>();
    /**
     * Holds at most the first episode from the latest getNextEpisodes reply.
     */
    private List<IHREpisode> mEpisodeList = new ArrayList<>();
    private String mFirstTrackUrl;
    /**
     * Player key from the stream reply, reused in the logging info once the play response arrives.
     */
    private String mPlayerKey;
    /**
     * True while a getShow request is out, so overlapping callers such as the stream listener do
     * not start a second one.
     */
    private boolean mShowRequestPending;

    /**
     * Fetches show details for the first station that lacks them and calls itself again from the
     * reply, so stations are filled one by one until both lists are the same length. Example: with
     * three stations and one show entry, station 1 is fetched. On failure station 1 is dropped,
     * the former station 2 takes index 1, and the next call fetches it.
     */
    private void continueToGetShow() {
        if (!mShowRequestPending && mShowValueList.size() < mDataList.size()) {
            final IHRTalkStation station = mDataList.get(mShowValueList.size());
            // When the fragment is detached nothing is sent and the pending flag stays false, so a
            // later call can resume.
            if (isAdded()) {
                mShowRequestPending = true;
                new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.Listener() {
                    @Override
                    public void onSuccess(String json) {
                        mShowRequestPending = false;
                        // Appending puts the new entry at the same index as the station it was
                        // fetched for.
                        mShowValueList.add(new OnlineDataReader<>(IHRShowRestValue.class, "showRestValue")
                                .readFromTag(json));
                        refreshDataList();
                        continueToGetShow();
                    }

                    @Override
                    public void onFailure(int code) {
                        mShowRequestPending = false;
                        // Removing the station rather than storing a placeholder keeps the lists
                        // aligned, since mShowValueList.size() is the failed station's index.
                        mDataList.remove(mShowValueList.size());
                        refreshDataList();
                        continueToGetShow();
                    }
                }).setSecureApi("talk", "getShow")
                        .addParameter("showId", station.seedShow).send();
            }
        }
    }

    public static IHRRecentTalkFragment newInstance() {
        return new IHRRecentTalkFragment();
    }

    /**
     * Appends the returned stations, redraws the list, and starts fetching show details only when
     * at least one station exists.
     */
    private OnlineServiceRequest.SimpleListener mTalkListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String json) {
            mDataList.addAll(new OnlineListDataReader<>(
                    IHRTalkStation.class, "talkStations").readList(json));
            refreshDataList();
            if (!mDataList.isEmpty()) {
                continueToGetShow();
            }
        }
    };

    /**
     * Reads custom.radio from the profile's preferences. The preferences arrive as a JSON string
     * inside the profile JSON, so they are parsed a second time. A value of 0 shows the
     * explicit-content dialog, and any other value starts playback.
     */
    private OnlineServiceRequest.Listener mProfileListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String json) {
            JSONObject profileObject;
            try {
                profileObject = new JSONObject(json);
                JSONObject preferencesObject = new JSONObject(profileObject.getString("preferences"));
                int customRadio = preferencesObject.getInt("custom.radio");

                if (customRadio == 0) {
                    showExplicitAlertDialog();
                } else {
                    playMusicByOnClick();
                }
            } catch (JSONException e) {
                // On malformed profile JSON nothing is played and the explicit-content dialog is
                // shown.
                e.printStackTrace();
                showExplicitAlertDialog();
            }
        }
    };

    /**
     * Keeps only the first of the next episodes, read from episodes nested under talkStations, and
     * asks for its stream URL. An empty list ends the chain with no message.
     */
    private OnlineServiceRequest.Listener mEpisodeListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String json) {
            // Cleared first, so a reply with no episodes leaves the list empty.
            mEpisodeList.clear();

            List<IHREpisode> episodes = new OnlineListDataReader<>(IHREpisode.class, "episodes", "talkStations")
                    .readListForRecursive(json);
            if (episodes.isEmpty()) {
                return;
            }
            mEpisodeList.add(episodes.get(0));

            // Checked because this runs after a network reply, when the fragment may have left its
            // activity.
            if (isAdded()) {
                new IHRRequest.Builder(getActivity(), mStreamListener)
                        .setSecureApi("subscription", "getStreamUrl")
                        .setPostMethod()
                        .setAccount(mIhrDB, true)
                        .setStream(String.valueOf(mEpisodeList.get(0).showId),
                                mEpisodeList.get(0).episodeId, IHRPlayer.PLAYED_FROM_CT)
                        .send();
            }
        }
    };

    /**
     * Last step of a tap: stores the stream URL and player key, builds the play info for the
     * selected station and starts playback.
     */
    private OnlineServiceRequest.Listener mStreamListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String json) {
            mFirstTrackUrl = new OnlineDataReader<>(String.class, "url").readFromTag(json);
            mPlayerKey = new OnlineDataReader<>(String.class, "playerKey").readFromTag(json);

            mAppendTrackUrlList.clear();
            mAppendTrackUrlList.add(mFirstTrackUrl);

            // String.valueOf keeps the two chars as text, giving "CT". Writing 'C' + 'T' instead
            // would add their char codes as ints.
            String playInfo = IHRPlayer.makeIHRPlayInfo(1,
                    mIhrDB.getSessionId(),
                    mIhrDB.getProfileId(),
                    String.valueOf(IHR_SERVICE_TYPE) + String.valueOf(IHR_SERVICE_SUB_TYPE),
                    mDataList.get(mSelectedPosition).talkStationId,
                    mIhrDB.getProfileId());

            playTalkShow(mFirstTrackUrl, playInfo);
            // Resumes show fetching. It has no effect if every station already has a show entry or
            // a getShow request is pending.
            continueToGetShow();
        }
    };

    /**
     * Requests the station list as soon as the fragment is created. The rows appear only after the
     * reply reaches mTalkListListener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IHRRequest.Builder(getActivity(), mTalkListListener)
                .setSecureApi("talk", mIhrDB.getProfileId(), "all")
                .setApiKey()
                .setAccount(mIhrDB, true)
                .addParameter("orderBy", "LAST_PLAYED")
                .send();
    }

    /**
     * Stores the tapped position first, since every listener in the play chain reads
     * mSelectedPosition, then checks the profile's explicit-content setting before playing.
     */
    @Override
    public void onItemClick(View v, int position, long id) {
        mSelectedPosition = position;
        new IHRRequest.Builder(getActivity(), mProfileListener)
                .setSecureApi("profile_v1", mIhrDB.getProfileId(), "getProfile")
                .setApiKey()
                .setAccount(mIhrDB, true)
                .setProfile()
                .send();
    }

    /**
     * Does nothing until the selected station's show entry has loaded. A null entry, or a show
     * titled "error" in any letter case, gets a toast instead of a request. The toast is posted to
     * the main looper because this method runs from mProfileListener's callback.
     */
    public void playMusicByOnClick() {
        if (mShowValueList.size() > mSelectedPosition) {
            if (mShowValueList.get(mSelectedPosition) != null
                    && !mShowValueList.get(mSelectedPosition).title.equalsIgnoreCase("error")) {
                if (isAdded()) {
                    String talkStationId = mDataList.get(mSelectedPosition).talkStationId;
                    new IHRRequest.Builder(getActivity(), mEpisodeListener)
                            .setSecureApi("talk", mIhrDB.getProfileId(), talkStationId, "getNextEpisodes")
                            .setTalkStation(mIhrDB, talkStationId)
                            .send();
                }
            } else {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                makeToast(getString(R.string.iheartradio_info_no_seed_to_play));
                            }
                        });
            }
        }
    }

    /**
     * Each row shows only the station name and a cover; the subtitle and duration are hidden.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder vh = (EmbeddedBaseFragment.ItemViewHolder) holder;

            vh.title.setText(mDataList.get(position).name);
            vh.subtitle.setVisibility(View.GONE);
            vh.duration.setVisibility(View.GONE);

            // The overflow button appears only once every station has its show entry, so the popup
            // actions, which require an entry at mSelectedPosition, pass their guard.
            if (mShowValueList.size() >= mDataList.size()) {
                vh.overflowButton.setVisibility(View.VISIBLE);
                vh.overflowButton.setContentDescription(
                        getString(R.string.label_option, mDataList.get(position).name));
                vh.overflowButton.setTag(position);
                vh.overflowButton.setFocusable(false);
                vh.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read back from the tag set at bind time, and the popup
                        // offers add or remove according to the station's cached favorite flag.
                        mSelectedPosition = Integer.parseInt(v.getTag().toString());
                        new IHRPopupWindow(getActivity(), IHRRecentTalkFragment.this, v)
                                .createPopupWindow(!mDataList.get(mSelectedPosition).favorite ? IHRPopupWindow.TYPE_POPUP_NO_FAVORITE : IHRPopupWindow.TYPE_POPUP_FAVORITE);
                    }
                });
            }
            // Loads the cover from the station's seed show once its show entry exists; otherwise
            // null is passed as the cover URL.
            if (mShowValueList.size() > position && mShowValueList.get(position) != null) {
                String imageUrl = getImage("show", mDataList.get(position).seedShow);
                loadCoverArtSmall(getActivity(), vh.cover, imageUrl);
            } else {
                loadCoverArtSmall(getActivity(), vh.cover, null);
            }
        }
    }

    /**
     * Posts to the profile's station favorites under the "CT" path. On success it marks the cached
     * station as favorite, so the next popup offers removal instead.
     */
    @Override
    public void addToFavorite() {
        if (isAdded() && mShowValueList.size() > mSelectedPosition) {
            final IHRTalkStation station = mDataList.get(mSelectedPosition);
            String profileId = String.valueOf(mIhrDB.getProfileId());
            // The station object is captured rather than the position, so a selection that changes
            // during the request does not flag the wrong row.
            new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                @Override
                public void onSuccess(String json) {
                    station.favorite = true;
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.FavoriteAdded);
                                }
                            });
                }
            }).setSecureApi("profile_v2", mIhrDB.getProfileId(),
                    "favorites/station/" + IHR_SERVICE_TYPE + IHR_SERVICE_SUB_TYPE + "/" + station.talkStationId)
                    .setPostMethod()
                    .addParameter("profileId", profileId)
                    .addParameter("X-User-Id", profileId)
                    .addParameter("X-Session-Id", mIhrDB.getSessionId())
                    .addParameter("returnEntity", "true")
                    .send();
        }
    }

    @Override
    public void removeFromFavorite() {
        if (isAdded() && mShowValueList.size() > mSelectedPosition) {
            final IHRTalkStation station = mDataList.get(mSelectedPosition);
            String profileId = String.valueOf(mIhrDB.getProfileId());
            new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                @Override
                public void onSuccess(String json) {
                    station.favorite = false;
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.FavoriteDeleted);
                                }
                            });
                }
            }).setSecureApi("profile_v2", mIhrDB.getProfileId(),
                    "favorites/station/" + IHR_SERVICE_TYPE + IHR_SERVICE_SUB_TYPE + "/" +
                            station.talkStationId + "/delete")
                    .setPostMethod()
                    .addParameter("profileId", profileId)
                    .addParameter("X-User-Id", profileId)
                    .addParameter("X-Session-Id", mIhrDB.getSessionId())
                    .send();
        }
    }

    @Override
    public void removeStation() {
        if (isAdded() && mShowValueList.size() > mSelectedPosition) {
            final IHRTalkStation station = mDataList.get(mSelectedPosition);
            new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                @Override
                public void onSuccess(String json) {
                    // The station's index is looked up again because the lists may change while
                    // the request is in flight. Both lists lose the same index to stay parallel.
                    int index = mDataList.indexOf(station);
                    if (index >= 0 && mShowValueList.size() > index) {
                        mDataList.remove(index);
                        mShowValueList.remove(index);
                        refreshDataList();
                    }
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.StationDeleted);
                                }
                            });
                }
            }).setSecureApi("talk", mIhrDB.getProfileId(), station.talkStationId, "remove")
                    .setPostMethod()
                    .setAccount(mIhrDB, true)
                    .addParameter("talkStationId", station.talkStationId)
                    .send();
        }
    }

    /**
     * Builds the now-playing item from the selected station's name and its show image, using an
     * empty Uri when there is no image.
     */
    public AudioItem getTrack() {
        String title = mDataList.get(mSelectedPosition).name;
        String imageUrl = null;
        if (mShowValueList.get(mSelectedPosition) != null) {
            imageUrl = mShowValueList.get(mSelectedPosition).imagePath;
        }
        return new AlbumArtItem(title, "", Uri.parse(imageUrl == null ? "" : imageUrl), "",
                0L, null, "");
    }

    /**
     * Handles responses from the multiroom route by moving the work onto the activity's UI thread;
     * only a ContentsProviderPlayResponse updates the view and playlist.
     */
    @Override
    public void updateData(MultiroomResponse<?> response, InetSocketAddress address) {
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response instanceof ContentsProviderPlayResponse) {
                        mActivityReference.get().setCPView(getTrack(), true);
                        mActivityReference.get().showSlidingUpPane();

                        /* Make LogInfo */
                        String logInfo = IHRPlayer.makeIHRLoggingInfo(IHRPlayer.PLAYED_FROM_CT,
                                mPlayerKey,
                                mShowValueList.get(mSelectedPosition).allepisodes[0].episodeId,
                                mDataList.get(mSelectedPosition).talkStationId,
                                0, 0, 0, 0, "");

                        // Adds the single stream URL and the stored episode as a playlist titled
                        // with the show's title. It is tagged with the logging info built above
                        // from the player key and the show's first episode.
                        addPlaylistForEpisode(mDataList.get(mSelectedPosition).talkStationId,
                                mAppendTrackUrlList,
                                mEpisodeList,
                                mShowValueList.get(mSelectedPosition).title,
                                logInfo);
                    }
                }
            });
        }
    }

}
