/*
 * Searches the catalog for artists matching the text passed to newInstance and lists them, then
 * fetches each artist's detail record one at a time, replacing the search entries in order.
 * Tapping an artist first loads the user profile. Depending on one preference, it either calls
 * showExplicitAlertDialog or runs the play chain: create a station for that artist, fetch one
 * track, get its stream URL, then call playTrack. When the router reports a successful play,
 * updateData shows the player and hands the track and logging info to addPlaylist.
 * mArtistRequestPending keeps the detail chain and the play chain from starting two detail
 * requests at once.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRMessage;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRArtist;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRRadioStation;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRTrack;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IHRCreateArtistStationFragment extends IHRItemFragment<IHRArtist> {
    public static final String TAG = IHRCreateArtistStationFragment.class.getSimpleName();
    /**
     * During the detail chain the list is redrawn only when mArtistCount is a multiple of this
     * value (0, 5, 10, ...), not after every single artist.
     */
    private static final int REFRESH_COUNT = 5;
    /**
     * Index of the next artist whose detail is fetched; every entry below it has already been
     * replaced by a detail record.
     */
    private int mArtistCount = 0;
    /**
     * True while a getArtistByArtistId request is in flight. mStreamListener reads it so it does
     * not launch a second, parallel detail request.
     */
    private boolean mArtistRequestPending = false;
    private String mSearchText = "";
    private IHRRadioStation mRadioStation;
    private String mFirstTrackUrl;
    private String mPlayerKey;
    private String mRadioStationReqId;
    private ArrayList<IHRTrack> mTrackList = new ArrayList<>();
    private ArrayList<String> mAppendTrackUrlList = new ArrayList<>();

    /**
     * The search text travels in the arguments Bundle under "search_text", which onCreate reads
     * back.
     */
    public static IHRCreateArtistStationFragment newInstance(String search) {
        IHRCreateArtistStationFragment fragment = new IHRCreateArtistStationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("search_text", search);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Appends the search hits, draws them, and starts the detail chain at index 0, which matches
     * the initial mArtistCount.
     */
    private OnlineServiceRequest.Listener mSearchResultListener = new DefaultListener() {
        @Override
        public void onSuccess(String result) {
            mDataList.addAll(new OnlineListDataReader<IHRArtist>(IHRArtist.class, "artists").readList(result));
            refreshDataList();

            // A detached fragment has no activity to build the request with, so the chain is not
            // started then. An empty result also leaves nothing to fetch.
            if (isAdded() && !mDataList.isEmpty()) {
                mArtistRequestPending = true;
                new IHRRequest.Builder(getActivity(), mArtistListener)
                    .setSecureApi("catalog", "getArtistByArtistId")
                    .setApiKey()
                    .addParameter("artistId", mDataList.get(0).artistId)
                    .addParameter("includeBio", false)
                    .send();
            }
        }
    };

    /**
     * Each detail reply overwrites the entry at mArtistCount and advances it, then asks for the
     * next one. Example: with 3 hits, replies land at indices 0, 1 and 2, and the fourth call to
     * continueToGetArtistInfo only redraws.
     */
    private OnlineServiceRequest.Listener mArtistListener = new DefaultListener() {
        @Override
        public void onSuccess(String result) {
            mArtistRequestPending = false;
            // The old entry is removed only if that index exists. When the size equals
            // mArtistCount, the add below simply appends.
            if (mDataList.size() > mArtistCount) {
                mDataList.remove(mArtistCount);
            }
            mDataList.add(mArtistCount, new OnlineDataReader<IHRArtist>(IHRArtist.class, "artist").readFromTag(result));
            mArtistCount++;
            continueToGetArtistInfo();
        }

        @Override
        public void onFailure(int statusCode) {
            // Clearing the flag on failure lets a later successful stream reply resume the chain
            // from the same index.
            mArtistRequestPending = false;
            super.onFailure(statusCode);
        }
    };

    /**
     * Requests the detail for the artist at mArtistCount, or does a final redraw once every entry
     * has been replaced.
     */
    private void continueToGetArtistInfo() {
        if (mArtistCount < mDataList.size()) {
            if ( mArtistCount % REFRESH_COUNT == 0 ) {
                refreshDataList();
            }

            if (isAdded()) {
                mArtistRequestPending = true;
                new IHRRequest.Builder(getActivity(), mArtistListener)
                    .setSecureApi("catalog", "getArtistByArtistId")
                    .setApiKey()
                    .addParameter("artistId", mDataList.get(mArtistCount).artistId)
                    .addParameter("includeBio", false)
                    .send();
            }
        } else {
            // Final redraw, so entries after the last multiple of REFRESH_COUNT also appear.
            refreshDataList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must hold the "search_text" set by newInstance. The search request is sent
        // once per onCreate.
        mSearchText = getArguments().getString("search_text");

        new IHRRequest.Builder(getActivity(), mSearchResultListener)
            .setSecureApi("catalog", "searchArtist")
            .setApiKey()
            .setSearch(mSearchText)
            .send();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder viewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;

            viewHolder.title.setText(mDataList.get(position).artistName);
            viewHolder.subtitle.setVisibility(View.GONE);
            viewHolder.duration.setVisibility(View.GONE);
            // A position at or past the list size gets a null cover; otherwise the artist link is
            // turned into an image URL and scaled to a width of 100.
            if (mDataList.size() <= position) {
                loadCoverArtSmall(getActivity(), viewHolder.cover, null);
            } else {
                String imagePath = "http://img.iheart.com/api/imscale?w=100&img=" + getImageURL(mDataList.get(position).link);
                loadCoverArtSmall(getActivity(), viewHolder.cover, imagePath);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // mSelectedPosition is read later by playMusicByOnClick, after the profile reply arrives.
        mSelectedPosition = position;
        new IHRRequest.Builder(getActivity(), mProfileListener)
            .setSecureApi("profile_v1", mIhrDB.getProfileId(), "getProfile")
            .setApiKey()
            .setAccount(mIhrDB, true)
            .setProfile()
            .send();
    }

    //IHR Explicit content
    private OnlineServiceRequest.Listener mProfileListener = new DefaultListener() {
        @Override
        public void onSuccess(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // The "preferences" value comes back as a string, so it is parsed a second time as
                // its own JSON object.
                JSONObject preferences = new JSONObject(json.getString("preferences"));
                // A "custom.radio" value of 0 shows the dialog instead of playing. Any other value
                // starts station creation right away.
                if (preferences.getInt("custom.radio") == 0) {
                    showExplicitAlertDialog();
                }
                else {
                    playMusicByOnClick();
                }
            } catch (JSONException e) {
                // A parse error is logged and the failure message is shown; nothing plays.
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.BuildCreateCustomStationFail);
                    }
                });
            }
        }
    };

    /**
     * Takes the first station from the "add" reply and asks for its tracks with reqTracks 1, so
     * only one track is expected back.
     */
    private OnlineServiceRequest.Listener mRadioStationListener = new DefaultListener() {
        @Override
        public void onSuccess(String result) {
            mRadioStation = new OnlineListDataReader<IHRRadioStation>(IHRRadioStation.class, "radioStations").readList(result).get(0);
            mRadioStationReqId = mRadioStation.radioStationID;

            if (isAdded()) {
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
        public void onSuccess(String result) {
            // The getTracks reply also comes wrapped in "radioStations", so the station is read
            // again and its tracks array is taken from it.
            mRadioStation = new OnlineListDataReader<IHRRadioStation>(IHRRadioStation.class, "radioStations").readList(result).get(0);
            mRadioStationReqId = mRadioStation.radioStationID;
            IHRTrack[] trackArray = mRadioStation.tracks;

            // Both lists are cleared so tracks and URLs from an earlier station do not carry over
            // into the next addPlaylist call.
            mTrackList.clear();
            mAppendTrackUrlList.clear();
            for (IHRTrack ihrTrack : trackArray) {
                mTrackList.add(ihrTrack);
            }

            if (isAdded()) {
                // The stream URL is requested for the first track only, tagged with the
                // custom-radio played-from value.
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
        public void onSuccess(String result) {
            mFirstTrackUrl = new OnlineDataReader<String>(String.class, "url").readFromTag(result);
            mPlayerKey = new OnlineDataReader<String>(String.class, "playerKey").readFromTag(result);
            // The playerKey is stored on the first track so that addPlaylist receives it with
            // mTrackList. It is also kept in mPlayerKey for the logging string.
            mTrackList.get(0).externalTrackId = mPlayerKey;
            // The profile id is passed twice, in the third and sixth positions, and the session id
            // comes from the same account store.
            String playInfo = IHRPlayer.makeIHRPlayInfo(1,
                                                        mIhrDB.getSessionId(),
                                                        mIhrDB.getProfileId(),
                                                        mRadioStation.stationType,
                                                        mRadioStation.radioStationID,
                                                        mIhrDB.getProfileId());
            playTrack(mFirstTrackUrl, playInfo);
            // Resumes the artist detail chain unless a detail request is still pending. If every
            // artist is already done, this only redraws the list.
            if (!mArtistRequestPending) {
                continueToGetArtistInfo();
            }
        }
    };

    /**
     * Creates a custom station for the selected artist. The artistId parameter is left out when it
     * is 0, so only the name is sent.
     */
    private void playMusicByOnClick() {
        if (isAdded()) {
            IHRRequest.Builder builder = new IHRRequest.Builder(getActivity(), mRadioStationListener)
                .setSecureApi("radio", mIhrDB.getProfileId(), "add")
                .setPostMethod()
                .setApiKey()
                .setAccount(mIhrDB, true);

            if (mDataList.get(mSelectedPosition).artistId != 0) {
                builder = builder.addParameter("artistId", mDataList.get(mSelectedPosition).artistId);
            }
            builder
                .addParameter("name", mDataList.get(mSelectedPosition).artistName)
                .send();
            // The progress message is shown as soon as the request is sent, before any reply
            // arrives.
            IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.BuildCreateCustomStation);
        }
    }

    @Override
    public void updateData(final MultiroomResponse<?> multiroomResponse, final InetSocketAddress inetSocketAddress) {
        // Play responses can arrive off the UI thread, so the view work is posted to the
        // activity's UI thread, and only while the weak reference still holds it.
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (multiroomResponse instanceof ContentsProviderPlayResponse) {
                        if (((ContentsProviderPlayResponse) multiroomResponse).isResultOk()) {
                            mActivityReference.get().setCPView(getTrack(), true);
                            mActivityReference.get().showSlidingUpPane();
                            // The URL is added here, after the player confirms, so the list passed
                            // to addPlaylist lines up with mTrackList.
                            mAppendTrackUrlList.add(mFirstTrackUrl);
                            // The logging string combines the playerKey, the first track's ids and
                            // preview path, the station's artist seed, and two fixed zeros.
                            String loggingData = IHRPlayer.makeIHRLoggingInfo(IHRPlayer.PLAYED_FROM_CR, mPlayerKey,
                                    mTrackList.get(0).trackId,
                                    mRadioStationReqId,
                                    mTrackList.get(0).artistId,
                                    mRadioStation.artistSeed,
                                    0,0,
                                    mTrackList.get(0).previewPath);
                            addPlaylist(mRadioStationReqId, mAppendTrackUrlList, mTrackList, loggingData);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the player view item from the first fetched track, with a fixed 0 duration.
     */
    public AudioItem getTrack() {
        return new AlbumArtItem(mTrackList.get(0).title, mTrackList.get(0).artistName, Uri.parse(mTrackList.get(0).imagePath), mTrackList.get(0).album, 0L, null, "");

    }

    /**
     * Failures of every request in this class show the same "create custom station failed"
     * message, posted to the main looper.
     */
    private class DefaultListener extends OnlineServiceRequest.SimpleListener {
        @Override
        public void onFailure(int statusCode) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.BuildCreateCustomStationFail);
                }
            });
        }
    }
}
