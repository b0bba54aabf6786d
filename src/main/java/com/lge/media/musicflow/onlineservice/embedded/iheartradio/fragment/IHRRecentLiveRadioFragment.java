/*
 * Shows the profile's recently played live radio stations and plays one when it is tapped.
 * onCreate requests the station list, and its listener fills mDataList and drops unnamed entries.
 * continueRequestLiveStation then fetches details for one station at a time and appends them to
 * mLiveStationList, so index i in both lists refers to the same station. A click picks a stream
 * URL from those details and calls playRadio; a PLS playlist is fetched and parsed first. When a
 * successful play response reaches updateData, it shows the track and adds it to the playlist,
 * while the overflow menu's remove and favorite actions post requests and update the lists on
 * success.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRMessage;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRLiveRadioStation;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRLiveStation;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class IHRRecentLiveRadioFragment extends IHRItemFragment<IHRLiveRadioStation> implements IHRCommon {
    public static final String TAG = "IHRRecentLiveRadioFragment";

    /**
     * Holds station details in the same order as mDataList. Its size is also the index of the next
     * station whose details are requested, so entries of mDataList past that size are still
     * pending.
     */
    private ArrayList<IHRLiveStation> mLiveStationList = new ArrayList<IHRLiveStation>();
    /**
     * A stream URL is appended here each time playback starts, from either the click path or the
     * PLS path.
     */
    private ArrayList<String> mAppendTrackUrlList = new ArrayList<String>();
    /**
     * The URL passed to playRadio, and later to addPlaylistForLiveRadio in updateData.
     */
    private String mFirstTrackUrl;
    /**
     * The station picked by the last click; its id feeds the play info built in onItemClick and
     * mPlayListener, and the logging info built in updateData.
     */
    private IHRLiveStation mLiveStation;
    /**
     * URLs parsed from the last PLS response; the list is cleared at the start of each response.
     */
    private List<String> mListUrl = new ArrayList<String>();

    public IHRRecentLiveRadioFragment() {
        super();
    }

    public static IHRRecentLiveRadioFragment newInstance() {
        return new IHRRecentLiveRadioFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for all live radio entries of the stored profile, ordered by LAST_PLAYED; the reply
        // is handled by mStationListListener.
        new IHRRequest.Builder(getActivity(), mStationListListener)
                .setSecureApi("liveRadio", mIhrDB.getProfileId(), "all")
                .setApiKey()
                .setAccount(mIhrDB, true)
                .addParameter("orderBy", "LAST_PLAYED")
                .send();
    }

    private OnlineServiceRequest.SimpleListener mStationListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            mDataList.addAll(new OnlineListDataReader<IHRLiveRadioStation>(IHRLiveRadioStation.class, "liveRadioStations").readList(response));

            // Unnamed entries are removed before any detail request starts, so the index alignment
            // with mLiveStationList is never broken by a later removal from this pass.
            ListIterator<IHRLiveRadioStation> iterator = mDataList.listIterator();
            while (iterator.hasNext()) {
                IHRLiveRadioStation item = iterator.next();
                if (item.liveRadioStationName == null)
                    iterator.remove();
            }

            refreshDataList();

            // Detail requests start only if entries remain; each detail reply triggers the next
            // request, so they run one after another.
            if (!mDataList.isEmpty()) {
                continueRequestLiveStation();
            }
        }
    };


    /**
     * Requests details for the mDataList entry at index mLiveStationList.size(); e.g. with 5
     * entries and 2 details loaded it asks for entry 2. It stops once every entry has details or
     * the fragment is detached.
     */
    private void continueRequestLiveStation() {
        if (isAdded() && mLiveStationList.size() < mDataList.size()) {
            int id = mDataList.get(mLiveStationList.size()).liveRadioStationID;

            new IHRRequest.Builder(getActivity(), new RadioInfoListener())
                    .setSecureApi("content", "liveStations")
                    .addParameter("id", id)
                    .addParameter("limit", 300)
                    .send();
        }
    }

    private class RadioInfoListener implements OnlineServiceRequest.Listener {
        @Override
        public void onSuccess(String response) {
            // Only the first hit is kept as the station's details.
            List<IHRLiveStation> list = new OnlineListDataReader<IHRLiveStation>(IHRLiveStation.class, "hits").readList(response);

            // No station details were found; drop the entry from the list.
            if (list.isEmpty())
                mDataList.remove(mLiveStationList.size());
            else
                mLiveStationList.add(list.get(0));

            // The list is refreshed after every step so rows gain their covers, and finally their
            // overflow buttons, as details arrive.
            refreshDataList();

            // Request the details of the next station
            continueRequestLiveStation();
        }

        @Override
        public void onFailure(int errorCode) {
            // Drop the station whose details could not be requested
            mDataList.remove(mLiveStationList.size());

            refreshDataList();

            continueRequestLiveStation();
        }
    }

    /**
     * Clicks on rows whose details have not arrived yet only update mSelectedPosition and start
     * nothing.
     */
    @Override
    public void onItemClick(View v, int position, long id) {

        mSelectedPosition = position;

        if (mLiveStationList.size() > position) {
            mLiveStation = mLiveStationList.get(position);

            // Stream choice order is shoutcast, then HLS, then PLS. A PLS playlist needs another
            // HTTP request, so playback then starts in mPlayListener; with no stream at all, a
            // toast is posted to the main thread.
            if (!TextUtils.isEmpty(mLiveStation.streams.shoutcast_stream)) {
                mFirstTrackUrl = mLiveStation.streams.shoutcast_stream;
                mAppendTrackUrlList.add(mFirstTrackUrl);
            } else if (!TextUtils.isEmpty(mLiveStation.streams.hls_stream)) {
                mFirstTrackUrl = mLiveStation.streams.hls_stream;
                mAppendTrackUrlList.add(mFirstTrackUrl);
            } else if (!TextUtils.isEmpty(mLiveStation.streams.pls_stream)) {
                sendHttpGetRequest(getActivity(), mLiveStation.streams.pls_stream, mPlayListener);
                return;
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        makeToast(getString(R.string.iheartradio_info_not_yet_supported));
                    }
                });
                return;
            }

            // Builds the same play info that mPlayListener builds, from the session id, the
            // profile id and the station's id.
            String playInfo = IHRPlayer.makeIHRPlayInfo
                    (1,
                            mIhrDB.getSessionId(),
                            mIhrDB.getProfileId(),
                            "",
                            String.valueOf(mLiveStation.id),
                            mIhrDB.getProfileId());

            playRadio(mFirstTrackUrl, playInfo);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only item rows are bound; other view types are left untouched.
        if (holder.getItemViewType() != VIEW_TYPE_ITEM) {
            return;
        }

        ItemViewHolder vh = (ItemViewHolder) holder;

        vh.title.setText(mDataList.get(position).liveRadioStationName);

        vh.subtitle.setVisibility(View.GONE);
        vh.duration.setVisibility(View.GONE);
        // The overflow button appears only once every station has details, because the remove and
        // favorite actions index mLiveStationList by the selected position.
        if (mLiveStationList.size() >= mDataList.size()) {
            vh.overflowButton.setVisibility(View.VISIBLE);
            vh.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).liveRadioStationName));
            // The position is stored in the tag and parsed back in the click handler, which sets
            // mSelectedPosition before the popup opens.
            vh.overflowButton.setTag(position);
            vh.overflowButton.setFocusable(false);
            vh.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    // The entry's favorite flag decides whether the popup offers adding or
                    // removing the favorite.
                    new IHRPopupWindow(getActivity(), IHRRecentLiveRadioFragment.this, v)
                            .createPopupWindow(mDataList.get(mSelectedPosition).favorite == false ? IHRPopupWindow.TYPE_POPUP_NO_FAVORITE : IHRPopupWindow.TYPE_POPUP_FAVORITE);
                }
            });
        }

        // Rows with loaded details get the station logo scaled to width 100; the others get a null
        // cover.
        if (mLiveStationList.size() > position) {
            IHRLiveStation station = mLiveStationList.get(position);
            if (station != null) {
                loadCoverArtSmall(getActivity(), vh.cover, "http://img.iheart.com/api/imscale?w=100&img=" + getImageURL(station.logo));
                return;
            }
        }

        loadCoverArtSmall(getActivity(), vh.cover, null);
    }

    @Override
    public void removeStation() {
        // Acts only while attached and only on a position whose details are loaded.
        if (!isAdded() || mLiveStationList.size() <= mSelectedPosition)
            return;

        final IHRLiveStation station = mLiveStationList.get(mSelectedPosition);

        new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                // The station's index is looked up again because the lists may change while the
                // request is pending. Both lists lose the same index so they stay aligned.
                int index = mLiveStationList.indexOf(station);
                if (index >= 0 && mDataList.size() > index) {
                    mDataList.remove(index);
                    mLiveStationList.remove(index);

                    refreshDataList();
                }
                // The deletion message is posted even when the station was no longer found in the
                // list.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.StationDeleted);
                    }
                });
            }
        }).setSecureApi("liveRadio", mIhrDB.getProfileId(), String.valueOf(station.id), "remove")
                .setPostMethod()
                .setAccount(mIhrDB, true)
                .addParameter("liveRadioStationId", station.id)
                .send();
    }

    @Override
    public void addToFavorite() {
        if (!isAdded() || mLiveStationList.size() <= mSelectedPosition)
            return;

        IHRLiveStation station = mLiveStationList.get(mSelectedPosition);
        final IHRLiveRadioStation item = mDataList.get(mSelectedPosition);
        String profileId = String.valueOf(mIhrDB.getProfileId());

        new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                // item was captured when the request was made, so the flag lands on that same
                // object even if the lists shift meanwhile; the next popup for it then offers
                // removal.
                item.favorite = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.FavoriteAdded);
                    }
                });
            }
        }).setSecureApi("profile_v2", mIhrDB.getProfileId(), "favorites/station/LR/" + station.id)
                .setPostMethod()
                .addParameter("profileId", profileId)
                .addParameter("X-User-Id", profileId)
                .addParameter("X-Session-Id", mIhrDB.getSessionId())
                .addParameter("returnEntity", "true")
                .send();
    }

    @Override
    public void removeFromFavorite() {
        if (!isAdded() || mLiveStationList.size() <= mSelectedPosition)
            return;

        IHRLiveStation station = mLiveStationList.get(mSelectedPosition);
        final IHRLiveRadioStation item = mDataList.get(mSelectedPosition);
        String profileId = String.valueOf(mIhrDB.getProfileId());

        new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                // Clearing the flag makes the next popup for this entry offer adding the favorite
                // again.
                item.favorite = false;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        IHRMessage.showMessage(getActivity(), IHRMessage.MessageType.FavoriteDeleted);
                    }
                });

            }
        }).setSecureApi("profile_v2", mIhrDB.getProfileId(), "favorites/station/LR/" + station.id + "/delete")
                .setPostMethod()
                .addParameter("profileId", profileId)
                .addParameter("X-User-Id", profileId)
                .addParameter("X-Session-Id", mIhrDB.getSessionId())
                .send();
    }

    /**
     * Parses a PLS playlist response into stream URLs and plays the first one.
     */
    private EmbeddedBaseFragment.RequestListener mPlayListener = new EmbeddedBaseFragment.RequestListener() {
        @Override
        public void onSuccess(String response) {
            mListUrl.clear();

            String[] lines = response.split("\r?\n");

            // Strip the "FileN=" prefix of each PLS entry
            for (int i = 0; i < lines.length; i++) {
                // The prefix length depends on how many URLs have been collected: "FileN=" is 6
                // characters for N from 1 to 9, 7 for 10 to 99 and 8 from 100. For example, the
                // tenth File line, seen with 9 URLs already collected, is cut with substring(7),
                // which drops "File10=". This holds only when the File lines come numbered from 1
                // and in order.
                int charIndex = 6;
                if (lines[i].startsWith("File")) {
                    if (mListUrl.size() >= 99)
                        charIndex = 8;
                    else if (mListUrl.size() >= 9)
                        charIndex = 7;

                    mListUrl.add(lines[i].substring(charIndex));
                }
            }

            // A playlist without File lines plays nothing and shows no message.
            if (mListUrl.isEmpty())
                return;
            mFirstTrackUrl = mListUrl.get(0);
            mAppendTrackUrlList.add(mFirstTrackUrl);

            String info = IHRPlayer.makeIHRPlayInfo
                    (1,
                            mIhrDB.getSessionId(),
                            mIhrDB.getProfileId(),
                            "",
                            String.valueOf(mLiveStation.id),
                            mIhrDB.getProfileId());

            playRadio(mFirstTrackUrl, info);
        }

        // Failures of the PLS request are ignored, so the click has no visible effect.
        @Override
        public void onFailed(int errorCode) {
        }
    };

    @Override
    public void updateData(final MultiroomResponse<?> response, InetSocketAddress address) {
        // The activity is held weakly; nothing happens once it is gone.
        if (mActivityReference == null || mActivityReference.get() == null)
            return;

        mActivityReference.get().runOnUiThread(new Runnable() {
            public void run() {
                // Only a successful ContentsProviderPlayResponse reacts; any other response is
                // ignored. The UI work runs on the UI thread.
                if (response.isResultOk() && response instanceof ContentsProviderPlayResponse) {
                    mActivityReference.get().setCPView(getTrack(), true);
                    mActivityReference.get().showSlidingUpPane();

                    String loggingInfo = IHRPlayer.makeIHRLoggingInfo(
                            IHRPlayer.PLAYED_FROM_LR,
                            "",
                            0,
                            String.valueOf(mLiveStation.id),
                            0,
                            0,
                            0,
                            0,
                            "");
                    // Uses the last clicked position and station together with mFirstTrackUrl,
                    // which were both set before playRadio was called.
                    addPlaylistForLiveRadio(String.valueOf(mDataList.get(mSelectedPosition).liveRadioStationID), mFirstTrackUrl, mLiveStation, loggingInfo);
                }
            }
        });
    }

    /**
     * Builds the now-playing item for the selected position. It needs mSelectedPosition to be
     * below mLiveStationList.size(), which onItemClick checks before it starts any playback.
     */
    public AudioItem getTrack() {
        String title = mDataList.get(mSelectedPosition).liveRadioStationName;
        String artist = "";
        String id = "";
        String coverArt = (mLiveStationList.get(mSelectedPosition) == null) ? null : mLiveStationList.get(mSelectedPosition).logo;
        long duration = 0l;
        String blockedType = "";

        // A missing logo becomes an empty string, so Uri.parse never receives null.
        coverArt = coverArt == null ? "" : coverArt;

        return new AlbumArtItem(title, artist, Uri.parse(coverArt), id, duration, null, blockedType);
    }
}
