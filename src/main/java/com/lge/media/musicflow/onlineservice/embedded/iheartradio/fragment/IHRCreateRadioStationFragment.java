/*
 * Searches the catalog for stations matching the text passed to newInstance and lists them with
 * name, description and logo. Tapping one looks up matching live stations, keeps the first hit,
 * and picks its stream URL: shoutcast first, then HLS, then a PLS playlist that is downloaded and
 * parsed, and otherwise a "not yet supported" toast. The chosen URL goes to playRadio. When the
 * router reports a successful play, updateData shows the player, calls addPlaylistForLiveRadio,
 * and records the station in the user's live radio list. mLiveStation and mFirstTrackUrl are set
 * on the play path and read in updateData.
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
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRLiveStation;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRStation;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class IHRCreateRadioStationFragment extends IHRItemFragment<IHRStation> {
    public static final String TAG = IHRCreateRadioStationFragment.class.getSimpleName();
    /**
     * Set by mStationListListener from the first live-station hit. mPlayListener and updateData
     * read it later.
     */
    private IHRLiveStation mLiveStation;
    private String mFirstTrackUrl;
    private ArrayList<String> mAppendTrackUrlList = new ArrayList<>();

    public static IHRCreateRadioStationFragment newInstance(String search) {
        IHRCreateRadioStationFragment fragment = new IHRCreateRadioStationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("search_text", search);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String searchText = getArguments().getString("search_text");

        // The search listener only overrides success, so a failed search leaves the list empty
        // with no message from this class.
        new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String result) {
                mDataList.addAll(new OnlineListDataReader<IHRStation>(IHRStation.class, "stations").readList(result));
                refreshDataList();
            }
        })
        .setSecureApi("catalog", "searchStation")
        .setApiKey()
        .setSearch(searchText)
        .send();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder viewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            viewHolder.title.setText(mDataList.get(position).name);
            viewHolder.subtitle.setText(mDataList.get(position).description);
            viewHolder.duration.setVisibility(View.GONE);
            // Positions past the list size get a null cover; otherwise the station logo goes
            // through the width-100 image scaler.
            if (mDataList.size() <= position) {
                loadCoverArtSmall(getActivity(), viewHolder.cover, null);
            }
            else {
                loadCoverArtSmall(getActivity(), viewHolder.cover, "http://img.iheart.com/api/imscale?w=100&img=" + getImageURL(mDataList.get(position).logo));
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        mSelectedPosition = position;
        // Up to 300 live stations are requested for the selected id, but only the first hit is
        // used.
        new IHRRequest.Builder(getActivity(), mStationListListener)
            .setSecureApi("content", "liveStations")
            .addParameter("id", mDataList.get(mSelectedPosition).id)
            .addParameter("limit", 300)
            .send();
    }

    @Override
    public void updateData(final MultiroomResponse<?> multiroomResponse, final InetSocketAddress inetSocketAddress) {
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (multiroomResponse instanceof ContentsProviderPlayResponse) {
                        if (((ContentsProviderPlayResponse) multiroomResponse).isResultOk()) {
                            mActivityReference.get().setCPView(getTrack(), true);
                            mActivityReference.get().showSlidingUpPane();
                            // Live radio logging carries only the live-radio played-from value and
                            // the station id; every other field is blank or 0.
                            String loggingData = IHRPlayer.makeIHRLoggingInfo(IHRPlayer.PLAYED_FROM_LR,
                                                                              "",
                                                                              0,
                                                                              String.valueOf(mLiveStation.id),
                                                                              0,0,0,0,
                                                                              "");
                            addPlaylistForLiveRadio(String.valueOf(mLiveStation.id), mFirstTrackUrl, mLiveStation, loggingData);
                            // The station is added to the profile's live radio list only after a
                            // successful play. The reply is ignored.
                            new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                                @Override
                                public void onSuccess(String result) {
                                }
                            })
                            .setSecureApi("liveRadio", mIhrDB.getProfileId(), "add")
                            .setPostMethod()
                            .setAccount(mIhrDB, false)
                            .addParameter("liveRadioStationId", mLiveStation.id)
                            .addParameter("liveRadioStationName", mLiveStation.name)
                            .send();
                        }
                    }
                }
            });
        }
    }

    public AudioItem getTrack() {
        // LiveStation never have artist and album info
        String title = mDataList.get(mSelectedPosition).name;
        String artist = "";
        String albumArt;
        if (mDataList.size() <= mSelectedPosition) {
            albumArt = null;
        } else {
            // Raw logo: AlbumArtItem encodes it once for the image scaler.
            albumArt = mDataList.get(mSelectedPosition).logo;
        }
        // A missing logo becomes an empty Uri rather than null.
        return new AlbumArtItem(title, artist, Uri.parse(albumArt == null ? "" : albumArt), "", 0L, null, "");
    }

    private OnlineServiceRequest.Listener mStationListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String result) {
            // Uses the first hit; an empty "hits" list is ignored.
            List<IHRLiveStation> hits = new OnlineListDataReader<IHRLiveStation>(IHRLiveStation.class ,"hits").readList(result);
            if (hits.isEmpty()) {
                return;
            }
            mLiveStation = hits.get(0);
            // Stream choice in order of preference. For example, a hit with only an HLS and a PLS
            // URL plays the HLS URL directly.
            if (!TextUtils.isEmpty(mLiveStation.streams.shoutcast_stream)) {
                mFirstTrackUrl = mLiveStation.streams.shoutcast_stream;
            } else if (!TextUtils.isEmpty(mLiveStation.streams.hls_stream)) {
                mFirstTrackUrl = mLiveStation.streams.hls_stream;
            } else if (!TextUtils.isEmpty(mLiveStation.streams.pls_stream)) {
                // The PLS file is fetched and parsed in mPlayListener, which then plays its first
                // entry, so this path returns early.
                EmbeddedBaseFragment.sendHttpGetRequest(getActivity(), mLiveStation.streams.pls_stream, mPlayListener);
                return;
            } else {
                // A hit without any of the three stream kinds only shows a toast, posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        makeToast(getString(R.string.iheartradio_info_not_yet_supported));
                    }
                });
                return;
            }
            mAppendTrackUrlList.add(mFirstTrackUrl);
            // The station type is blank for live radio, and the station id is passed as a string.
            String playInfo = IHRPlayer.makeIHRPlayInfo(1,
                                                        mIhrDB.getSessionId(),
                                                        mIhrDB.getProfileId(),
                                                        "",
                                                        String.valueOf(mLiveStation.id),
                                                        mIhrDB.getProfileId());
            playRadio(mFirstTrackUrl, playInfo);
        }
    };

    /**
     * Parses a PLS playlist: each "File" line's prefix is cut off by a fixed offset, and the first
     * URL found is played. A failed download is silently ignored.
     */
    private EmbeddedBaseFragment.RequestListener mPlayListener = new EmbeddedBaseFragment.RequestListener() {
        @Override
        public void onFailed(int errorCode) {
        }

        @Override
        public void onSuccess(String result) {
            mListUrl.clear();
            String[] lines = result.split("\\r?\\n");
            // The offset matches the prefix length: "File1=" is 6 characters, "File10=" is 7 and
            // "File100=" is 8. This assumes entries are numbered in order from 1.
            int offset = 6;

            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("File")) {
                    // The size counts URLs already taken. After 9 of them the next line is
                    // "File10=", so the offset becomes 7; after 99 it becomes 8.
                    if (mListUrl.size() >= 99) {
                        offset = 8;
                    } else if (mListUrl.size() >= 9) {
                        offset = 7;
                    }
                    mListUrl.add(lines[i].substring(offset));
                }
            }
            // Nothing is played when the playlist has no "File" line.
            if (mListUrl.isEmpty()) {
                return;
            }
            // Only the first playlist URL is played and added to the append list; the rest stay in
            // mListUrl.
            mFirstTrackUrl = mListUrl.get(0);
            mAppendTrackUrlList.add(mFirstTrackUrl);
            String playInfo = IHRPlayer.makeIHRPlayInfo(1,
                                                        mIhrDB.getSessionId(),
                                                        mIhrDB.getProfileId(),
                                                        "",
                                                        String.valueOf(mLiveStation.id),
                                                        mIhrDB.getProfileId());
            playRadio(mFirstTrackUrl, playInfo);
        }
    };

    /**
     * Holds the URLs from the most recently parsed PLS playlist. It is cleared at the start of
     * every parse.
     */
    private List<String> mListUrl = new ArrayList<>();
}
