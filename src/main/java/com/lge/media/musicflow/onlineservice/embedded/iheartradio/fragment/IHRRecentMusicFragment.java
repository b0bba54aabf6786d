/*
 * Shows the user's recently played custom radio stations and plays one when it is tapped. onCreate
 * fetches the station list into mDataList. Details for each station are then fetched one at a
 * time, in list order, into mMusicList, which supplies the cover images and decides when the
 * overflow menu appears. A tap checks the profile's custom radio preference, asks for the
 * station's tracks, then asks for a stream URL for the first track and hands it to playTrack. When
 * updateData later reports a successful play, the track is shown and a playlist is added; the
 * overflow menu's favorite and remove actions act on the station at mSelectedPosition.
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
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRArtist;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRLiveStation;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRRadioStation;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRShowRestValue;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRTrack;
import com.lge.media.musicflow.onlineservice.embedded.playlists.OnlinePlaylist;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IHRRecentMusicFragment extends IHRItemFragment<IHRRadioStation> implements IHRCommon {

    public static final String TAG = "IHRRecentMusicFragment";

    /**
     * Cleared whenever a new station's tracks arrive, and given the first track's stream URL once
     * the speaker confirms playback; it is then passed to addPlaylist.
     */
    private ArrayList<String> mAppendTrackUrlList = new ArrayList<>();
    /**
     * Stream URL of the first track, read from the getStreamUrl response and played directly
     * before it is added to mAppendTrackUrlList.
     */
    private String mFirstTrackUrl;

    /**
     * Each entry is an IHRLiveStation, IHRArtist, IHRTrack or null, as read by getRadioStationInfo.
     * Index i describes mDataList.get(i), so both lists must be changed together.
     */
    private ArrayList<Object> mMusicList = new ArrayList<>();
    /**
     * Tracks of the station last returned by getTracks; index 0 is the track being played and
     * feeds getTrack and the logging info.
     */
    private ArrayList<IHRTrack> mTrackList = new ArrayList<>();
    private ArrayList<OnlinePlaylist> mStreamingUrlList = new ArrayList<>();

    /**
     * Player key from the stream response, copied onto the first track's externalTrackId and into
     * the logging info.
     */
    private String mPlayerKey;
    /**
     * Station id taken from the getTracks response itself rather than from the clicked mDataList
     * entry.
     */
    private String mRadioStationReqId;
    /**
     * True while one details request is in flight, so continueToGetRadioInfo starts at most one at
     * a time; RadioInfoListener clears it on success and on failure.
     */
    private boolean mRadioInfoPending;

    public static IHRRecentMusicFragment newInstance() {
        return new IHRRecentMusicFragment();
    }

    /**
     * Appends the "radioStations" array to mDataList and, when any stations exist, starts the
     * chain that loads their details.
     */
    private OnlineServiceRequest.SimpleListener mRadioListListener =
            new OnlineServiceRequest.SimpleListener() {
                @Override
                public void onSuccess(String data) {
                    mDataList.addAll(
                            new OnlineListDataReader(IHRRadioStation.class, "radioStations").readList(data)
                    );
                    refreshDataList();
                    if (!mDataList.isEmpty()) continueToGetRadioInfo();
                }
            };

    /**
     * The next station to look up is the one at index mMusicList.size(). For example, with 5
     * stations and 2 details loaded, station 2 is requested. The chain stops when the sizes match,
     * the fragment is detached or a request is pending, and mStreamListener calls this again so a
     * stopped chain can resume.
     */
    public void continueToGetRadioInfo() {
        if (isAdded() && !mRadioInfoPending && mMusicList.size() < mDataList.size()) {
            getRadioStationInfo(mDataList.get(mMusicList.size()));
        }
    }

    /**
     * Picks one request by stationType. Each success handler adds exactly one entry to mMusicList
     * before RadioInfoListener.onSuccess advances to the next station, which keeps index i of
     * mMusicList matched to station i.
     */
    private void getRadioStationInfo(IHRRadioStation radioStation) {
        IHRRequest.Builder builder;
        // A station with no type is treated as a live station and is looked up by its
        // radioStationID.
        if (radioStation.stationType == null) {
            builder = new IHRRequest.Builder(getActivity(), new RadioInfoListener() {
                @Override
                public void onSuccess(String data) {
                    // Only the first hit is kept, so exactly one entry is added per station. An
                    // empty hit list adds null.
                    List<IHRLiveStation> hits =
                            new OnlineListDataReader<>(IHRLiveStation.class, "hits").readList(data);
                    mMusicList.add(hits.isEmpty() ? null : hits.get(0));
                    super.onSuccess(data);
                }
            })
                    .setSecureApi("content", "liveStations")
                    .addParameter("id", radioStation.radioStationID)
                    .addParameter("limit", 300);
        } else if (radioStation.stationType.equalsIgnoreCase("ARTIST")) {
            // artistSeed goes through Integer.valueOf, so a non-numeric seed throws
            // NumberFormatException here, before any request is sent.
            builder = new IHRRequest.Builder(getActivity(), new RadioInfoListener() {
                @Override
                public void onSuccess(String data) {
                    mMusicList.add(new OnlineDataReader<>(IHRArtist.class, "artist")
                            .readFromTag(data));
                    super.onSuccess(data);
                }
            })
                    .setSecureApi("catalog", "getArtistByArtistId")
                    .setApiKey()
                    .addParameter("artistId", Integer.valueOf(radioStation.artistSeed))
                    .addParameter("includeBio", false);
        } else if (radioStation.stationType.equalsIgnoreCase("TRACK")
                || radioStation.stationType.equalsIgnoreCase("MOOD")) {
            // Track and mood stations both use trackSeed, which is parsed the same way as
            // artistSeed.
            builder = new IHRRequest.Builder(getActivity(), new RadioInfoListener() {
                @Override
                public void onSuccess(String data) {
                    mMusicList.add(new OnlineDataReader<>(IHRTrack.class, "track")
                            .readFromTag(data));
                    super.onSuccess(data);
                }
            })
                    .setSecureApi("catalog", "getTrackByTrackId")
                    .addParameter("trackId", Integer.valueOf(radioStation.trackSeed));
        } else {
            // No details are looked up for other types, so null keeps the lists aligned.
            mMusicList.add(null);
            // Calling the listener directly runs the same step as a finished request: it clears
            // the pending flag, refreshes and moves on to the next station right away. No request
            // is sent, so the flag is never set on this path.
            new RadioInfoListener().onSuccess(null);
            return;
        }
        // Set before sending so that any continueToGetRadioInfo call made while the request runs
        // does nothing.
        mRadioInfoPending = true;
        builder.send();
    }

    @Override
    public void removeFromFavorite() {
        // mSelectedPosition is set by the overflow button's click handler, and getStationType
        // supplies the type segment of the favorites path.
        final IHRRadioStation radioStation = mDataList.get(mSelectedPosition);
        String stationType = getStationType(radioStation);
        // The same profile id is sent as both the profileId and X-User-Id parameters.
        final String profileId = String.valueOf(mIhrDB.getProfileId());

        if (isAdded()) {
            IHRRequest.Builder deleteBuilder = new IHRRequest.Builder(getActivity(),
                    new OnlineServiceRequest.SimpleListener() {
                        @Override
                        public void onSuccess(String data) {
                            // The station captured when the request was sent is updated.
                            radioStation.favorite = false;
                            // Posted to the main looper so that the message is shown on the UI
                            // thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.FavoriteDeleted);
                                }
                            });
                        }
                    })
                    .setSecureApi("profile_v2", mIhrDB.getProfileId(), "favorites/station/"
                                    + stationType + "/" + radioStation.radioStationID + "/delete"
                    )
                    .setPostMethod()
                    .addParameter("profileId", profileId)
                    .addParameter("X-User-Id", profileId)
                    .addParameter("X-Session-Id", mIhrDB.getSessionId());
            deleteBuilder.send();
        }
    }

    @Override
    public void removeStation() {
        // The station object is captured, not its index, because the list can change before the
        // response arrives; the handler finds it again with indexOf.
        final IHRRadioStation radioStation = mDataList.get(mSelectedPosition);

        if (isAdded()) {
            IHRRequest.Builder deleteBuilder = new IHRRequest.Builder(getActivity(),
                    new OnlineServiceRequest.SimpleListener() {
                        @Override
                        public void onSuccess(String data) {
                            // Removes the deleted station's index from both lists so they stay
                            // aligned. It is skipped if the station is gone or its details are
                            // still loading.
                            int index = mDataList.indexOf(radioStation);
                            if (index >= 0 && mMusicList.size() > index) {
                                mDataList.remove(index);
                                mMusicList.remove(index);
                                refreshDataList();
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.StationDeleted);
                                }
                            });
                        }
                    })
                    .setSecureApi("radio", mIhrDB.getProfileId(), radioStation.radioStationID, "remove")
                    .setPostMethod()
                    .setAccount(mIhrDB, true)
                    .addParameter("radioStationId", radioStation.radioStationID);
            deleteBuilder.send();
        }
    }

    @Override
    public void addToFavorite() {
        // Mirrors removeFromFavorite, but the path has no "/delete" suffix and returnEntity is
        // requested.
        final IHRRadioStation radioStation = mDataList.get(mSelectedPosition);
        String stationType = getStationType(radioStation);
        String profileId = String.valueOf(mIhrDB.getProfileId());

        if (isAdded()) {
            IHRRequest.Builder favoriteBuilder = new IHRRequest.Builder(getActivity(),
                    new OnlineServiceRequest.SimpleListener() {
                        @Override
                        public void onSuccess(String data) {
                            // The flag decides which popup the overflow button opens next, so
                            // after this change it offers the favorite variant.
                            radioStation.favorite = true;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.FavoriteAdded);
                                }
                            });
                        }
                    })
                    .setSecureApi("profile_v2", mIhrDB.getProfileId(), "favorites/station/"
                                    + stationType + "/" + radioStation.radioStationID
                    )
                    .setPostMethod()
                    .addParameter("profileId", profileId)
                    .addParameter("X-User-Id", profileId)
                    .addParameter("X-Session-Id", mIhrDB.getSessionId())
                    .addParameter("returnEntity", "true");
            favoriteBuilder.send();
        }
    }

    /**
     * Gives the favorites path segment for a station. For example, a null type gives "LR", ARTIST,
     * TRACK or MOOD give "CR", and any other type gives "CT".
     */
    private String getStationType(IHRRadioStation radioStation) {
        String type;
        if (radioStation.stationType == null) {
            type = "LR";
        } else if (radioStation.stationType.equalsIgnoreCase("ARTIST")) {
            type = "CR";
        } else if (radioStation.stationType.equalsIgnoreCase("TRACK")
                || radioStation.stationType.equalsIgnoreCase("MOOD")) {
            type = "CR";
        } else {
            type = "CT";
        }
        return type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for all of the profile's radio stations ordered by LAST_PLAYED; mRadioListListener
        // handles the result.
        IHRRequest.Builder builder = new IHRRequest.Builder(getActivity(), mRadioListListener)
                .setSecureApi("radio", mIhrDB.getProfileId(), "all")
                .setApiKey()
                .setAccount(mIhrDB, false)
                .addParameter("orderBy", "LAST_PLAYED");
        builder.send();
    }

    /**
     * Returns a map with one entry, keyed "artist", "track", "live" or "show", holding the id of
     * mMusicList entry position. The map is empty when the entry is none of these types.
     */
    public HashMap<String, Integer> getIdForType(int position) {
        // position must be below mMusicList.size(), otherwise get throws; onBindViewHolder checks
        // this before calling.
        HashMap<String, Integer> idHash = new HashMap<>();
        String typeKey;
        Integer idValue;
        if (mMusicList.get(position) instanceof IHRArtist) {
            idValue = ((IHRArtist) mMusicList.get(position)).artistId;
            typeKey = "artist";
        } else if (mMusicList.get(position) instanceof IHRTrack) {
            idValue = ((IHRTrack) mMusicList.get(position)).trackId;
            typeKey = "track";
        } else if (mMusicList.get(position) instanceof IHRLiveStation) {
            idValue = ((IHRLiveStation) mMusicList.get(position)).id;
            typeKey = "live";
        } else if (mMusicList.get(position) instanceof IHRShowRestValue) {
            idValue = ((IHRShowRestValue) mMusicList.get(position)).id;
            typeKey = "show";
        } else {return idHash;}
        idHash.put(typeKey, idValue);
        return idHash;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Only the position is stored here. Playback goes on in mProfileListener, then
        // playMusicByOnClick, mTrackListListener and mStreamListener, and is confirmed later in
        // updateData.
        mSelectedPosition = position;
        new IHRRequest.Builder(getActivity(), mProfileListener)
                .setSecureApi("profile_v1", mIhrDB.getProfileId(), "getProfile")
                .setApiKey()
                .setAccount(mIhrDB, true)
                .setProfile()
                .send();
    }

    private OnlineServiceRequest.Listener mProfileListener =
            new OnlineServiceRequest.SimpleListener() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject resultJSONObject = new JSONObject(data);
                        // "preferences" is read as a string and then parsed again as JSON. A
                        // missing key or non-JSON value throws JSONException, so nothing plays
                        // and the explicit-content alert is shown.
                        JSONObject preferencesObject = new JSONObject(resultJSONObject.getString("preferences"));
                        // A value of 0 for "custom.radio" blocks playback and shows the alert; any
                        // other value plays the selected station.
                        if (preferencesObject.getInt("custom.radio") == 0) {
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

    public void playMusicByOnClick(int position) {
        if (isAdded()) {
            // Asks the station for a single track (reqTracks 1) with variety 1.
            IHRRequest.Builder builder = new IHRRequest.Builder(getActivity(), mTrackListListener).setSecureApi(
                    "radio", mIhrDB.getProfileId(), mDataList.get(position).radioStationID, "getTracks")
                    .setApiKey()
                    .addParameter("profileId", String.valueOf(mIhrDB.getProfileId()))
                    .addParameter("sessionId", mIhrDB.getSessionId())
                    .addParameter("variety", 1)
                    .addParameter("reqTracks", 1);
            builder.send();
        }
    }

    private OnlineServiceRequest.Listener mTrackListListener =
            new OnlineServiceRequest.SimpleListener() {
                @Override
                public void onSuccess(String data) {
                    OnlineListDataReader<IHRRadioStation> stationReader =
                            new OnlineListDataReader<>(IHRRadioStation.class, "radioStations");
                    // Only the first station in the response is used, and its tracks replace the
                    // previous ones.
                    IHRRadioStation radioStation = stationReader.readList(data).get(0);
                    mRadioStationReqId = radioStation.radioStationID;
                    // Both lists are cleared so that a previous station's tracks and URLs are not
                    // carried into the new playlist.
                    mTrackList.clear();
                    mAppendTrackUrlList.clear();
                    for (IHRTrack track : radioStation.tracks) {
                        mTrackList.add(track);
                    }
                    if (isAdded()) {
                        // A stream URL is requested only for the first track, played from a custom
                        // radio station.
                        IHRRequest.Builder streamUrlBuilder = new IHRRequest.Builder(getActivity(), mStreamListener)
                                .setSecureApi("subscription", "getStreamUrl")
                                .setPostMethod()
                                .setAccount(mIhrDB, true)
                                .setStream(mRadioStationReqId, mTrackList.get(0).trackId, IHRPlayer.PLAYED_FROM_CR);
                        streamUrlBuilder.send();
                    }
                }
            };

    private OnlineServiceRequest.Listener mStreamListener =
            new OnlineServiceRequest.SimpleListener() {
                @Override
                public void onSuccess(String data) {
                    mFirstTrackUrl =
                            new OnlineDataReader<>(String.class, "url").readFromTag(data);
                    mPlayerKey =
                            new OnlineDataReader<>(String.class, "playerKey").readFromTag(data);

                    // The player key is stored on the track itself, so the playlist added later
                    // carries it.
                    mTrackList.get(0).externalTrackId = mPlayerKey;

                    // Type and id come from the clicked mDataList entry, while the profile id is
                    // passed in two argument positions.
                    String playInfo = IHRPlayer.makeIHRPlayInfo(1,
                            mIhrDB.getSessionId(),
                            mIhrDB.getProfileId(),
                            mDataList.get(mSelectedPosition).stationType,
                            mDataList.get(mSelectedPosition).radioStationID,
                            mIhrDB.getProfileId()
                    );
                    playTrack(mFirstTrackUrl, playInfo);
                    // Resumes loading station details, in case the chain had stopped.
                    continueToGetRadioInfo();
                }
            };

    private class RadioInfoListener implements OnlineServiceRequest.Listener {
        @Override
        public void onSuccess(String data) {
            // Subclasses add their mMusicList entry before calling this, so the next
            // continueToGetRadioInfo sees the advanced index. data may be null when the call comes
            // from the no-lookup branch.
            mRadioInfoPending = false;
            refreshDataList();
            continueToGetRadioInfo();
        }

        @Override
        public void onFailure(int errorCode) {
            // Drop the station whose info could not be loaded and move on to the next one
            mRadioInfoPending = false;
            // Nothing was added to mMusicList for the failed station, so index mMusicList.size()
            // is that station. For example, with 3 details loaded, a failure for station 3 removes
            // it, the next station shifts to index 3 and is requested next.
            mDataList.remove(mMusicList.size());
            refreshDataList();
            continueToGetRadioInfo();
        }
    }

    public AudioItem getTrack() {
        // Builds the now-playing item from the first track, with a fixed 0L, null and empty string
        // for the remaining fields.
        return new AlbumArtItem(mTrackList.get(0).title,
                mTrackList.get(0).artistName,
                Uri.parse(mTrackList.get(0).imagePath),
                mTrackList.get(0).album,
                0L,
                null,
                "");
    }

    @Override
    public void updateData(final MultiroomResponse<?> response, InetSocketAddress address) {
        // Runs only while the activity reference is still alive, and switches to the UI thread
        // because it changes views.
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a successful ContentsProviderPlayResponse triggers the follow-up; any
                    // other response is ignored.
                    if (response instanceof ContentsProviderPlayResponse && ((ContentsProviderPlayResponse) response).isResultOk()) {
                        mActivityReference.get().setCPView(getTrack(), true);
                        mActivityReference.get().showSlidingUpPane();
                        // The first URL is appended here, after the speaker has accepted the
                        // track, so the playlist starts with the track already playing.
                        mAppendTrackUrlList.add(mFirstTrackUrl);
                        // The logging info combines the stream's player key and track with the
                        // seeds of the clicked station.
                        String loggingInfo = IHRPlayer.makeIHRLoggingInfo(IHRPlayer.PLAYED_FROM_CR,
                                mPlayerKey,
                                mTrackList.get(0).trackId,
                                mRadioStationReqId,
                                mTrackList.get(0).artistId,
                                mDataList.get(mSelectedPosition).artistSeed,
                                mDataList.get(mSelectedPosition).trackSeed,
                                0,
                                mTrackList.get(0).previewPath);
                        addPlaylist(mRadioStationReqId, mAppendTrackUrlList, mTrackList, loggingInfo);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            itemHolder.title.setText(mDataList.get(position).radioStationName);
            itemHolder.subtitle.setVisibility(View.GONE);
            itemHolder.duration.setVisibility(View.GONE);

            // The overflow button is set up only once details are loaded for every station; until
            // then its visibility and listener are left as they were.
            if (mMusicList.size() >= mDataList.size()) {
                itemHolder.overflowButton.setVisibility(View.VISIBLE);
                itemHolder.overflowButton.setContentDescription(getString(R.string.label_option,
                        mDataList.get(position).radioStationName));
                // The tag carries the row position to the click handler, which parses it back from
                // its string form.
                itemHolder.overflowButton.setTag(position);
                itemHolder.overflowButton.setFocusable(false);
                itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedPosition = Integer.parseInt(v.getTag().toString());
                        IHRPopupWindow popupWindow = new IHRPopupWindow(getActivity(),
                                IHRRecentMusicFragment.this, v);
                        boolean isFav = mDataList.get(mSelectedPosition).favorite;
                        popupWindow.createPopupWindow(isFav ? IHRPopupWindow.TYPE_POPUP_FAVORITE : IHRPopupWindow.TYPE_POPUP_NO_FAVORITE);
                    }
                });
            }

            String imageUrl = null;
            // An image is looked up only when this row's details are loaded; getIdForType gives at
            // most one key, so only one branch can match.
            if (mMusicList.size() > position) {
                HashMap<String, Integer> idHash = getIdForType(position);

                if (idHash.containsKey("artist")) {
                    imageUrl = getImage("artist", idHash.get("artist"));
                } else if (idHash.containsKey("track")) {
                    imageUrl = getImage("track", idHash.get("track"));
                } else if (idHash.containsKey("live")) {
                    imageUrl = getImage("live", idHash.get("live"));
                } else if (idHash.containsKey("show")) {
                    imageUrl = getImage("show", idHash.get("show"));
                }
                // Details are loaded but no image was found, so null is passed as well.
            }
            // imageUrl stays null when the details are missing or match no known type.
            loadCoverArtSmall(getActivity(), itemHolder.cover, imageUrl);
        }
    }
}
