/*
 * Shows the user's iHeartRadio favorites as a list and lets each one be played or deleted. The
 * favorites list loads once. A second list of detail objects (artist, track, talk show or live
 * station) is then filled one entry at a time by chained requests, and it stays index-aligned with
 * the favorites because any favorite whose lookup fails is dropped. A tap first checks the
 * profile's explicit-content preference, then plays at once or waits until all details have
 * loaded. Playing chains a track or episode lookup, a stream URL request and a player call; live
 * stations instead use a direct stream or a parsed PLS playlist, and updateData adds the played
 * items to the playlist after the player confirms.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRMessage;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRArtist;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHREpisode;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRFavorite;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRLiveStation;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRRadioStation;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRShowRestValue;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRTrack;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IHRFavoritesFragment extends IHRItemFragment<IHRFavorite> implements IHRCommon {
    public static final String TAG = "IHRFavoritesFragment";

    /**
     * Codes returned by getFavoriteType and switched on when playing, building the now-playing
     * item and adding to the playlist; getFavoriteType always returns one of these four.
     */
    private final int ARTIST_TYPE = 1;
    private final int TRACK_TYPE = 2;
    private final int TALK_TYPE = 3;
    private final int LIVERADIO_TYPE = 4;

    /**
     * Detail objects parallel to mDataList: entry i is the IHRArtist, IHRTrack, IHRShowRestValue
     * or IHRLiveStation read for favorite i. Its size also serves as the index of the next
     * favorite to look up.
     */
    private ArrayList<Object> mFavoriteList = new ArrayList<>();
    /**
     * Detail of the favorite being played, set in getSelectedFavorite; its class picks the play
     * call, the play info and the logging info.
     */
    private Object mSelectedFavorite;

    /**
     * State of the current play: the radio station from getTracks, the live station chosen on tap,
     * the station id, the first stream URL and the player key returned with it.
     */
    private IHRRadioStation mRadioStation;
    private IHRLiveStation mLiveStation;
    private String mRadioStationReqId;
    private String mFirstTrackUrl;
    private String mPlayerKey;

    /**
     * Tracks or episodes fetched for the current play and the stream URLs to hand to the playlist;
     * updateData adds the playlist only when these counts match.
     */
    private ArrayList<IHRTrack> mTrackList = new ArrayList<>();
    private ArrayList<IHREpisode> mEpisodeList = new ArrayList<>();
    private ArrayList<String> mAppendTrackUrlList = new ArrayList<>();
    private ArrayList<String> mAppendEpisodeUrlList = new ArrayList<>();
    private List<String> mListUrl = new ArrayList<>();
    /**
     * True when no stream result is waiting to be added to the playlist; mStreamListener clears it
     * and updateData sets it again after adding.
     */
    private boolean mbReqAddPlayList = true;

    /**
     * Set when a tap arrives before all details are loaded; continueToGetFavoriteInfo plays the
     * selected position once loading ends.
     */
    private boolean mWaitForPlay = false;

    /**
     * Only the first detail lookup is started here, because each lookup's listener starts the next
     * one.
     */
    private OnlineServiceRequest.Listener mFavoriteListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(final String jsonResponse) {
            OnlineListDataReader<IHRFavorite> dataReader = new OnlineListDataReader<>(IHRFavorite.class, "values");
            mDataList.addAll(dataReader.readList(jsonResponse));

            // Removing through the iterator keeps the walk valid while nameless entries are
            // deleted, before any detail lookup can index them.
            ListIterator<IHRFavorite> itr = mDataList.listIterator();
            while (itr.hasNext()) {
                IHRFavorite favorite = itr.next();
                if (favorite.name == null) {
                    itr.remove();
                }
            }

            if (!mDataList.isEmpty()) {
                getFavoriteInfo(mDataList.get(0));
            }
        }
    };

    /**
     * The preferences arrive as a JSON string nested in the response, so they are parsed a second
     * time. A custom.radio value of 0 shows the explicit-content dialog instead of playing. A
     * missing field or malformed JSON is handled the same way as 0.
     */
    private OnlineServiceRequest.Listener mProfileListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String jsonResponse) {
            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                String preferences = jsonObject.getString("preferences");
                JSONObject preferencesObj = new JSONObject(preferences);
                int explicitRadio = preferencesObj.getInt("custom.radio");

                if (explicitRadio == 0) {
                    showExplicitAlertDialog();
                } else {
                    playMusicByOnClick(mSelectedPosition);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showExplicitAlertDialog();
            }
        }
    };

    /**
     * Handles getTracks for artist and track stations. Only the first station in the response is
     * used; its tracks replace mTrackList, and its id is kept for the stream request, logging and
     * the playlist. The stream URL for the first track is requested only while the fragment is
     * attached, since the request needs the activity.
     */
    private OnlineServiceRequest.Listener mTrackListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(final String jsonResponse) {
            OnlineListDataReader<IHRRadioStation> dataReader = new OnlineListDataReader<>(IHRRadioStation.class, "radioStations");
            mRadioStation = dataReader.readList(jsonResponse).get(0);
            mRadioStationReqId = mRadioStation.radioStationID;

            mTrackList.clear();
            mAppendTrackUrlList.clear();
            for (IHRTrack track : mRadioStation.tracks) {
                mTrackList.add(track);
            }

            if (isAdded()) {
                new IHRRequest.Builder(getActivity(), mStreamListener)
                        .setSecureApi("subscription", "getStreamUrl")
                        .setPostMethod()
                        .setAccount(mIhrDB, true)
                        .setStream(mRadioStationReqId, mTrackList.get(0).trackId, IHRPlayer.PLAYED_FROM_CR)
                        .send();
            }
        }
    };

    /**
     * Handles getNextEpisodes for talk favorites, then requests the stream URL for the kept
     * episode under the selected favorite's id.
     */
    private OnlineServiceRequest.Listener mTalkListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(final String jsonResponse) {
            mEpisodeList.clear();
            mAppendEpisodeUrlList.clear();
            OnlineListDataReader<IHREpisode> dataReader = new OnlineListDataReader<>(IHREpisode.class, "episodes", "talkStations");
            // Only the first episode of the talk station is kept, so the episode list holds at
            // most one entry. Nothing is played when the station has no next episode.
            List<IHREpisode> episodes = dataReader.readListForRecursive(jsonResponse);
            if (episodes.isEmpty()) {
                return;
            }
            mEpisodeList.add(episodes.get(0));

            if (isAdded()) {
                new IHRRequest.Builder(getActivity(), mStreamListener)
                        .setSecureApi("subscription", "getStreamUrl")
                        .setPostMethod()
                        .setAccount(mIhrDB, true)
                        .setStream(mDataList.get(mSelectedPosition).id, mEpisodeList.get(0).episodeId, IHRPlayer.PLAYED_FROM_CT)
                        .send();
            }
        }
    };

    /**
     * Both URL lists are reset to hold only this URL, so with one requested track or episode their
     * sizes match the item lists that updateData checks. Play is routed by the detail's class.
     * Clearing mbReqAddPlayList lets the next successful play response add the playlist, and
     * detail loading then resumes if it is still incomplete.
     */
    private OnlineServiceRequest.Listener mStreamListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(final String jsonResponse) {
            OnlineDataReader<String> dataReader = new OnlineDataReader<>(String.class, "url");
            mFirstTrackUrl = dataReader.readFromTag(jsonResponse);
            dataReader = new OnlineDataReader<>(String.class, "playerKey");
            mPlayerKey = dataReader.readFromTag(jsonResponse);

            mAppendTrackUrlList.clear();
            mAppendTrackUrlList.add(mFirstTrackUrl);
            mAppendEpisodeUrlList.clear();
            mAppendEpisodeUrlList.add(mFirstTrackUrl);
            if (mSelectedFavorite instanceof IHRArtist || mSelectedFavorite instanceof IHRTrack) {
                playTrack(mFirstTrackUrl, getPlayInfo());
            } else if (mSelectedFavorite instanceof IHRShowRestValue) {
                playTalkShow(mFirstTrackUrl, getPlayInfo());
            }
            mbReqAddPlayList = false;
            continueToGetFavoriteInfo();
        }
    };

    /**
     * Handles the PLS playlist fetched for a live station with no direct stream; it starts play
     * itself instead of going through mStreamListener.
     */
    private EmbeddedBaseFragment.RequestListener mPlayListener = new EmbeddedBaseFragment.RequestListener() {
        @Override
        public void onSuccess(final String jsonResponse) {
            // Each line starting with File is taken as FileN=url, and the prefix length grows with
            // N. File1= is 6 characters, so the first nine entries use 6. The tenth (list size 9,
            // File10=) uses 7, and the hundredth (File100=) uses 8. This assumes entries are
            // numbered from 1 in order.
            int splitLength = 6;
            mListUrl.clear();
            String[] lines = jsonResponse.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("File")) {
                    if (mListUrl.size() >= 99) {
                        splitLength = 8;
                    } else if (mListUrl.size() >= 9) {
                        splitLength = 7;
                    }
                    mListUrl.add(lines[i].substring(splitLength));
                }
            }
            // A playlist with no File lines plays nothing.
            if (mListUrl.isEmpty()) {
                return;
            }
            mFirstTrackUrl = mListUrl.get(0);
            mAppendTrackUrlList.add(mFirstTrackUrl);

            // Play info here carries an empty station type and the id of the live station set when
            // the tap was handled.
            String playInfo = IHRPlayer.makeIHRPlayInfo(1,
                    mIhrDB.getSessionId(),
                    mIhrDB.getProfileId(),
                    "",
                    String.valueOf(mLiveStation.id),
                    mIhrDB.getProfileId());
            playRadio(mFirstTrackUrl, playInfo);
        }

        // A failed playlist request is ignored, so the tap has no visible effect.
        @Override
        public void onFailed(int httpStatusCode) {
        }
    };

    /**
     * The listener is bound to the favorite object being removed, so the success handler acts on
     * that object even if the selection changes meanwhile.
     */
    private OnlineServiceRequest.Listener removeFavoriteListener(final IHRFavorite favorite) {
        return new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String jsonResponse) {
                // The entry's index is looked up again because the lists may change while the
                // request is pending. It is removed from both lists at that index so they stay
                // aligned.
                favorite.favorite = false;
                int index = mDataList.indexOf(favorite);
                if (index >= 0 && mFavoriteList.size() > index) {
                    mDataList.remove(index);
                    mFavoriteList.remove(index);
                    refreshDataList();
                }
                IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.FavoriteDeleted);
            }
        };
    }

    public static IHRFavoritesFragment newInstance() {
        return new IHRFavoritesFragment();
    }

    /**
     * Clears the details so they are rebuilt from index 0, then requests up to 100 favorites from
     * offset 0; the response starts the detail chain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFavoriteList.clear();

        String profileId = String.valueOf(mIhrDB.getProfileId());
        new IHRRequest.Builder(getActivity(), mFavoriteListener)
                .setSecureApi("profile_v2", mIhrDB.getProfileId(), "favorites")
                .addParameter("profileId", profileId)
                .addParameter("X-User-Id", profileId)
                .addParameter("X-Session-Id", mIhrDB.getSessionId())
                .addParameter("offset", 0)
                .addParameter("limit", 100)
                .send();
    }

    /**
     * Item rows show only the favorite name and a cover.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() != VIEW_TYPE_ITEM) {
            return;
        }

        EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;

        itemViewHolder.title.setText(mDataList.get(position).name);
        itemViewHolder.subtitle.setVisibility(View.GONE);
        itemViewHolder.duration.setVisibility(View.GONE);
        // The option button is set up only once every favorite has details; while loading is still
        // running, its visibility is left unchanged.
        if (mFavoriteList.size() >= mDataList.size()) {
            itemViewHolder.overflowButton.setVisibility(View.VISIBLE);
            itemViewHolder.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).name));
            itemViewHolder.overflowButton.setTag(position);
            itemViewHolder.overflowButton.setFocusable(false);
            itemViewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the row position set at bind time, which becomes the index
                    // that removeFromFavorite reads.
                    mSelectedPosition = Integer.parseInt(view.getTag().toString());
                    new IHRPopupWindow(getActivity(), IHRFavoritesFragment.this, view).createPopupWindow(IHRPopupWindow.TYPE_POPUP_ONLY_DEL_FAVORITE);
                }
            });
        }

        String url = null;
        // If this row's details have not loaded yet, are of an unrecognised type, or yield no
        // image URL, the cover is loaded with null.
        if (mFavoriteList.size() > position) {
            // Example: a row whose detail is an IHRTrack with trackId 42 gives the map {track=42},
            // so getImage is called with track and 42.
            HashMap<String, Integer> idMap = getIdForType(position);
            String key = "";
            if (idMap.containsKey("artist")) {
                key = "artist";
                url = getImage(key, idMap.get(key));
            } else if (idMap.containsKey("track")) {
                key = "track";
                url = getImage(key, idMap.get(key));
            } else if (idMap.containsKey("show")) {
                key = "show";
                url = getImage(key, idMap.get(key));
            } else if (idMap.containsKey("live")) {
                key = "live";
                url = getImage(key, idMap.get(key));
            }
        }
        loadCoverArtSmall(getActivity(), itemViewHolder.cover, url);
    }

    /**
     * This list offers only removal, so adding is a no-op.
     */
    @Override
    public void addToFavorite() {
        // do nothing
    }

    /**
     * Does nothing unless the selected favorite's details are loaded. The favorite's type and id
     * form the delete path. Removal from both lists happens in removeFavoriteListener once the
     * server confirms.
     */
    @Override
    public void removeFromFavorite() {
        if (mFavoriteList.size() > mSelectedPosition) {
            String profileId = String.valueOf(mIhrDB.getProfileId());
            String favoriteId = mDataList.get(mSelectedPosition).id;
            String stationType = mDataList.get(mSelectedPosition).type;
            new IHRRequest.Builder(getActivity(), removeFavoriteListener(mDataList.get(mSelectedPosition)))
                    .setSecureApi("profile_v2", mIhrDB.getProfileId(), "favorites/station/" + stationType + "/" + favoriteId + "/delete")
                    .setPostMethod()
                    .addParameter("profileId", profileId)
                    .addParameter("X-User-Id", profileId)
                    .addParameter("X-Session-Id", mIhrDB.getSessionId())
                    .send();
        }
    }

    /**
     * Removing a station is a no-op here; deletion goes through removeFromFavorite.
     */
    @Override
    public void removeStation() {
        // do nothing
    }

    /**
     * Stores the tap and checks the profile's explicit-content preference first; play continues
     * from mProfileListener.
     */
    @Override
    public void onItemClick(View view, int position, long id) {
        mSelectedPosition = position;
        new IHRRequest.Builder(getActivity(), mProfileListener)
                .setSecureApi("profile_v1", mIhrDB.getProfileId(), "getProfile")
                .setApiKey()
                .setAccount(mIhrDB, true)
                .setProfile()
                .send();
    }

    /**
     * Picks the detail request from the favorite's type: LR looks up the live station and CT the
     * talk show by its seed show. Otherwise stationType chooses an artist lookup (ARTIST) or a
     * track lookup (TRACK or MOOD). Each listener appends its result to mFavoriteList before the
     * shared onSuccess moves on. Any other stationType sends nothing and goes straight to
     * onFailure, which drops the entry.
     */
    private void getFavoriteInfo(IHRFavorite iheartRadioFavorite) {
        IHRRequest.Builder builder = null;
        if (iheartRadioFavorite.type.equalsIgnoreCase("LR")) {
            builder = new IHRRequest.Builder(getActivity(), new FavoriteInfoListener() {
                @Override
                public void onSuccess(final String jsonResponse) {
                    OnlineListDataReader<IHRLiveStation> dataReader = new OnlineListDataReader<>(IHRLiveStation.class, "hits");
                    List<IHRLiveStation> hits = dataReader.readList(jsonResponse);
                    // An empty hit list is handled like a failed lookup: the entry is dropped.
                    if (hits.isEmpty()) {
                        onFailure(0);
                        return;
                    }
                    mFavoriteList.add(hits.get(0));

                    super.onSuccess(jsonResponse);
                }
            }).setSecureApi("content", "liveStations").addParameter("id", iheartRadioFavorite.id).addParameter("limit", 300);
        } else if (iheartRadioFavorite.type.equalsIgnoreCase("CT")) {
            builder = new IHRRequest.Builder(getActivity(), new FavoriteInfoListener() {
                @Override
                public void onSuccess(final String jsonResponse) {
                    OnlineDataReader<IHRShowRestValue> dataReader = new OnlineDataReader<>(IHRShowRestValue.class, "showRestValue");
                    // Whatever the reader returns is appended, so the position stays aligned with
                    // mDataList.
                    mFavoriteList.add(dataReader.readFromTag(jsonResponse));

                    super.onSuccess(jsonResponse);
                }
            }).setSecureApi("talk", "getShow").addParameter("showId", iheartRadioFavorite.seedShow);
        } else if (iheartRadioFavorite.stationType.equalsIgnoreCase("ARTIST")) {
            builder = new IHRRequest.Builder(getActivity(), new FavoriteInfoListener() {
                @Override
                public void onSuccess(final String jsonResponse) {
                    OnlineDataReader<IHRArtist> dataReader = new OnlineDataReader<>(IHRArtist.class, "artist");
                    mFavoriteList.add(dataReader.readFromTag(jsonResponse));

                    super.onSuccess(jsonResponse);
                }
            }).setSecureApi("catalog", "getArtistByArtistId").setApiKey().addParameter("artistId", iheartRadioFavorite.artistSeed).addParameter("includeBio", false);
        } else if (iheartRadioFavorite.stationType.equalsIgnoreCase("TRACK") || iheartRadioFavorite.stationType.equalsIgnoreCase("MOOD")) {
            builder = new IHRRequest.Builder(getActivity(), new FavoriteInfoListener() {
                @Override
                public void onSuccess(final String jsonResponse) {
                    OnlineDataReader<IHRTrack> dataReader = new OnlineDataReader<>(IHRTrack.class, "track");
                    mFavoriteList.add(dataReader.readFromTag(jsonResponse));

                    super.onSuccess(jsonResponse);
                }
            }).setSecureApi("catalog", "getTrackByTrackId").addParameter("trackId", iheartRadioFavorite.trackSeed);
        }

        if (builder != null) {
            builder.send();
        } else {
            new FavoriteInfoListener().onFailure(0);
        }
    }

    /**
     * Fetches details for the next entry that lacks them, i.e. the one at mFavoriteList.size(). It
     * stops when both lists are the same length (then plays a tap that came while they loaded) or the
     * fragment is detached.
     */
    public void continueToGetFavoriteInfo() {
        // Both branches need the fragment attached, since the next request and the play both use
        // the activity.
        if (isAdded() && mFavoriteList.size() < mDataList.size()) {
            getFavoriteInfo(mDataList.get(mFavoriteList.size()));
        } else if (isAdded() && mWaitForPlay) {
            mWaitForPlay = false;
            getSelectedFavorite();
        }
    }

    /**
     * Plays the selected favorite if its details exist; otherwise it requests them, and that
     * lookup's listener resumes through continueToGetFavoriteInfo.
     */
    public void getSelectedFavorite() {
        // verify to call the favorite info request for sequence
        if (mFavoriteList.size() <= mSelectedPosition) {
            getFavoriteInfo(mDataList.get(mSelectedPosition));
        } else {
            mSelectedFavorite = mFavoriteList.get(mSelectedPosition);
            playFavoriteByOnClick(mSelectedPosition);
        }
    }

    /**
     * Blocks, with a toast, a talk show whose detail title is error; other rows, and rows whose
     * details are not loaded, pass. Play then starts now, or is deferred through mWaitForPlay
     * until continueToGetFavoriteInfo sees all details loaded.
     */
    public void playMusicByOnClick(int position) {
        if (mFavoriteList.size() > position) {
            if (mFavoriteList.get(position) instanceof IHRShowRestValue) {
                IHRShowRestValue showRestValue = (IHRShowRestValue) mFavoriteList.get(position);
                if (mFavoriteList.get(position) == null
                        || (mFavoriteList.get(position) != null && showRestValue.title.equalsIgnoreCase("error"))) {
                    makeToast(getString(R.string.iheartradio_info_no_seed_to_play));
                    return;
                }
            }
        }

        mSelectedPosition = position;
        if (mFavoriteList.size() < mDataList.size()) {
            mWaitForPlay = true;
        } else {
            getSelectedFavorite();
        }
    }

    /**
     * Artist and track stations request one track (reqTracks 1) and talk stations their next
     * episodes, each continuing in its listener. Live stations are handled inline and return
     * early, since they need no builder.
     */
    public void playFavoriteByOnClick(int position) {
        IHRRequest.Builder builder = null;
        String profileId = String.valueOf(mIhrDB.getProfileId());

        switch (getFavoriteType(position)) {
            case ARTIST_TYPE:
            case TRACK_TYPE:
                builder = new IHRRequest.Builder(getActivity(), mTrackListListener)
                        .setSecureApi("radio", mIhrDB.getProfileId(), mDataList.get(position).id, "getTracks")
                        .setApiKey()
                        .addParameter("profileId", profileId)
                        .addParameter("sessionId", mIhrDB.getSessionId())
                        .addParameter("variety", 1)
                        .addParameter("reqTracks", 1);
                break;
            case TALK_TYPE:
                builder = new IHRRequest.Builder(getActivity(), mTalkListListener)
                        .setSecureApi("talk", mIhrDB.getProfileId(), mDataList.get(position).id, "getNextEpisodes")
                        .setTalkStation(mIhrDB, mDataList.get(position).id);
                break;
            case LIVERADIO_TYPE:
                mLiveStation = (IHRLiveStation) mSelectedFavorite;
                // if first streaming url is null, try request to pls
                if (!TextUtils.isEmpty(mLiveStation.streams.shoutcast_stream)) {
                    mFirstTrackUrl = mLiveStation.streams.shoutcast_stream;
                } else if (!TextUtils.isEmpty(mLiveStation.streams.hls_stream)) {
                    mFirstTrackUrl = mLiveStation.streams.hls_stream;
                } else if (!TextUtils.isEmpty(mLiveStation.streams.pls_stream)) {
                    sendHttpGetRequest(getActivity(), mLiveStation.streams.pls_stream, mPlayListener);
                    return;
                } else {
                    // The toast is posted to the main looper so it shows on the UI thread
                    // whichever thread runs this.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            makeToast(getString(R.string.iheartradio_info_not_yet_supported));
                        }
                    });
                    return;
                }

                // The URL goes into the append list so updateData can hand it to
                // addPlaylistForLiveRadio after the player confirms.
                mAppendTrackUrlList.add(mFirstTrackUrl);
                String playInfo = IHRPlayer.makeIHRPlayInfo(1,
                        mIhrDB.getSessionId(),
                        mIhrDB.getProfileId(),
                        "",
                        String.valueOf(mLiveStation.id),
                        mIhrDB.getProfileId());

                playRadio(mFirstTrackUrl, playInfo);
                return;
        }

        if (builder != null) {
            builder.send();
        }
    }

    /**
     * Decides from mDataList alone. CR with ARTIST or an unrecognised stationType gives
     * ARTIST_TYPE, and CR with TRACK or MOOD gives TRACK_TYPE. CT gives TALK_TYPE, and every other
     * type, LR included, gives LIVERADIO_TYPE. Example: type cr with stationType mood yields
     * TRACK_TYPE, since all checks ignore case.
     */
    public int getFavoriteType(int position) {
        int favoriteType = 0;
        if (mDataList.get(position).type.equalsIgnoreCase("CR")) {
            if (mDataList.get(position).stationType.equalsIgnoreCase("ARTIST")) {
                favoriteType = ARTIST_TYPE;
            } else if (mDataList.get(position).stationType.equalsIgnoreCase("TRACK") || mDataList.get(position).stationType.equalsIgnoreCase("MOOD")) {
                favoriteType = TRACK_TYPE;
            } else {
                favoriteType = ARTIST_TYPE;
            }
        } else {
            if (mDataList.get(position).type.equalsIgnoreCase("CT")) {
                favoriteType = TALK_TYPE;
            } else {
                favoriteType = LIVERADIO_TYPE;
            }
        }

        return favoriteType;
    }

    /**
     * Returns a one-entry map from the detail's kind to its numeric id, or an empty map for any
     * other class or a null entry; position must be below mFavoriteList's size.
     */
    public HashMap<String, Integer> getIdForType(int position) {
        HashMap<String, Integer> dataIdMap = new HashMap<>();
        Integer id = 0;
        String idType = "";
        if (mFavoriteList.get(position) instanceof IHRArtist) {
            id = ((IHRArtist) mFavoriteList.get(position)).artistId;
            idType = "artist";
        } else if (mFavoriteList.get(position) instanceof IHRTrack) {
            id = ((IHRTrack) mFavoriteList.get(position)).trackId;
            idType = "track";
        } else if (mFavoriteList.get(position) instanceof IHRShowRestValue) {
            id = ((IHRShowRestValue) mFavoriteList.get(position)).id;
            idType = "show";
        } else if (mFavoriteList.get(position) instanceof IHRLiveStation) {
            id = ((IHRLiveStation) mFavoriteList.get(position)).id;
            idType = "live";
        } else {
            return dataIdMap;
        }

        dataIdMap.put(idType, id);

        return dataIdMap;
    }

    /**
     * The station type comes from the favorite for artist and track stations, is fixed to CT for
     * talk shows and LR for live stations, and the result is empty for any other detail class.
     */
    public String getPlayInfo() {
        String playInfo;
        if (mSelectedFavorite instanceof IHRArtist || mSelectedFavorite instanceof IHRTrack) {
            playInfo = IHRPlayer.makeIHRPlayInfo(1,
                    mIhrDB.getSessionId(),
                    mIhrDB.getProfileId(),
                    mDataList.get(mSelectedPosition).stationType,
                    mDataList.get(mSelectedPosition).id,
                    mIhrDB.getProfileId());
        } else if (mSelectedFavorite instanceof IHRShowRestValue) {
            playInfo = IHRPlayer.makeIHRPlayInfo(1,
                    mIhrDB.getSessionId(),
                    mIhrDB.getProfileId(),
                    "CT",
                    mDataList.get(mSelectedPosition).id,
                    mIhrDB.getProfileId());
        } else if (mSelectedFavorite instanceof IHRLiveStation) {
            playInfo = IHRPlayer.makeIHRPlayInfo(1,
                    mIhrDB.getSessionId(),
                    mIhrDB.getProfileId(), "LR",
                    String.valueOf(mLiveStation.id),
                    mIhrDB.getProfileId());
        } else {
            playInfo = "";
        }

        return playInfo;
    }

    /**
     * Returns null when the selected favorite's class is not recognised.
     */
    public String getLoggingInfo() {
        String stationId, playerKey, previewPath;
        int contentId, playedFrom, trackSeed, artistSeed, artistId;

        // Artist id and preview path stay 0 and empty except for artist and track stations. Those
        // read the first entry of mTrackList, so mTrackListListener must have run for this
        // selection.
        artistId = 0;
        previewPath = "";
        playerKey = mPlayerKey;
        if (mSelectedFavorite instanceof IHRArtist || mSelectedFavorite instanceof IHRTrack) {
            contentId = mTrackList.get(0).trackId;
            playedFrom = IHRPlayer.PLAYED_FROM_CR;
            stationId = mRadioStationReqId;
            artistId = mTrackList.get(0).artistId;
            artistSeed = mDataList.get(mSelectedPosition).artistSeed;
            trackSeed = mDataList.get(mSelectedPosition).trackSeed;
            previewPath = mTrackList.get(0).previewPath;
        } else if (mSelectedFavorite instanceof IHRShowRestValue) {
            // Talk logging uses the show's first listed episode and passes seedShow for both
            // seeds.
            contentId = ((IHRShowRestValue) mSelectedFavorite).allepisodes[0].episodeId;
            playedFrom = IHRPlayer.PLAYED_FROM_CT;
            stationId = mDataList.get(mSelectedPosition).id;
            artistSeed = mDataList.get(mSelectedPosition).seedShow;
            trackSeed = mDataList.get(mSelectedPosition).seedShow;
        } else if (mSelectedFavorite instanceof IHRLiveStation) {
            contentId = 0;
            playedFrom = IHRPlayer.PLAYED_FROM_LR;
            stationId = mDataList.get(mSelectedPosition).id;
            artistSeed = mDataList.get(mSelectedPosition).artistSeed;
            trackSeed = mDataList.get(mSelectedPosition).trackSeed;
        } else {
            return null;
        }

        return IHRPlayer.makeIHRLoggingInfo(
                playedFrom,
                playerKey,
                contentId,
                stationId,
                artistId,
                artistSeed,
                trackSeed,
                0,
                previewPath);
    }

    /**
     * Builds the now-playing item from the selected detail. The cast is chosen by getFavoriteType
     * from mDataList, so the detail class must match that type. The album is the name plus Radio
     * except for live stations, the art text stays empty, and a null image gives an empty Uri.
     */
    public AudioItem getTrack() {
        String trackAlbum = "";
        String trackArt = "";
        String trackImage = "";

        switch (getFavoriteType(mSelectedPosition)) {
            case ARTIST_TYPE:
                trackAlbum = ((IHRArtist) mSelectedFavorite).artistName + " Radio";
                trackImage = ((IHRArtist) mSelectedFavorite).link;
                break;
            case TRACK_TYPE:
                trackAlbum = ((IHRTrack) mSelectedFavorite).title + " Radio";
                trackImage = ((IHRTrack) mSelectedFavorite).imagePath;
                break;
            case TALK_TYPE:
                trackAlbum = ((IHRShowRestValue) mSelectedFavorite).title + " Radio";
                trackImage = ((IHRShowRestValue) mSelectedFavorite).imagePath;
                break;
            case LIVERADIO_TYPE:
                trackAlbum = ((IHRLiveStation) mSelectedFavorite).name;
                trackImage = ((IHRLiveStation) mSelectedFavorite).logo;
                break;
        }

        Uri trackUri = Uri.parse(trackImage != null ? trackImage : "");
        return new AlbumArtItem(trackAlbum, trackArt, trackUri, "", 0L, null, "");
    }

    /**
     * Handles player responses on the UI thread, acting only on a successful
     * ContentsProviderPlayResponse while the activity is still referenced.
     */
    @Override
    public void updateData(final MultiroomResponse<?> response, InetSocketAddress address) {
        if (mActivityReference == null || mActivityReference.get() == null) {
            return;
        }

        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response == null || !(response instanceof ContentsProviderPlayResponse)) {
                    return;
                }
                if (((ContentsProviderPlayResponse) response).isResultOk()) {
                    mActivityReference.get().setCPView(getTrack(), true);
                    mActivityReference.get().showSlidingUpPane();
                    String loggingInfo = getLoggingInfo();

                    // Artist, track and talk playlists are added once per stream result
                    // (mbReqAddPlayList false), and only when the URL count equals the item count,
                    // which is 1 each with one requested item. Live stations are always added,
                    // with a one-item list built from the selected detail.
                    switch (getFavoriteType(mSelectedPosition)) {
                        case ARTIST_TYPE:
                        case TRACK_TYPE:
                            if (!mbReqAddPlayList && mAppendTrackUrlList.size() == mTrackList.size()) {
                                addPlaylist(mRadioStationReqId, mAppendTrackUrlList, mTrackList, loggingInfo);
                            }
                            break;
                        case TALK_TYPE:
                            if (!mbReqAddPlayList && mAppendTrackUrlList.size() == mEpisodeList.size()) {
                                addPlaylistForEpisode(mEpisodeList.get(0).showId + "", mAppendEpisodeUrlList, mEpisodeList, mEpisodeList.get(0).showName, loggingInfo);
                            }
                            break;
                        case LIVERADIO_TYPE:
                            ArrayList<IHRLiveStation> liveStationList = new ArrayList<IHRLiveStation>();
                            liveStationList.add((IHRLiveStation) mFavoriteList.get(mSelectedPosition));

                            addPlaylistForLiveRadio(String.valueOf(mLiveStation.id), mAppendTrackUrlList, liveStationList, loggingInfo);
                            break;
                    }

                    // After this reset, a later play response adds no artist, track or talk
                    // playlist until a new stream URL arrives.
                    mAppendTrackUrlList.clear();
                    mbReqAddPlayList = true;
                }
            }
        });
    }

    /**
     * Shared tail of every detail lookup: each outcome refreshes the list and fetches the next
     * missing detail, so lookups run one after another.
     */
    private class FavoriteInfoListener implements OnlineServiceRequest.Listener {
        @Override
        public void onSuccess(String jsonResponse) {
            refreshDataList();
            continueToGetFavoriteInfo();
        }

        @Override
        public void onFailure(int httpStatusCode) {
            // The failed lookup was for the entry at mFavoriteList.size(), so removing that index
            // drops it, and the next favorite shifts into the same index. Example: with 3 details
            // loaded, a failure removes favorite 3, and the old favorite 4 becomes 3 and is
            // fetched next.
            mDataList.remove(mFavoriteList.size());
            refreshDataList();
            continueToGetFavoriteInfo();
        }
    }
}
