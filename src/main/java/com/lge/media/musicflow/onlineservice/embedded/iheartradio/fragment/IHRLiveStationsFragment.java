/*
 * Fetches live radio stations with a secure "content/liveStations" request, filtered by one of
 * four request types stored in the fragment arguments, and lists them with name, description and a
 * scaled logo. onCreate sends the request, and on success fills mDataList and the parallel
 * mStreamUrlList with one stream URL per station. A click picks that URL; if it ends in "pls", the
 * playlist is downloaded and parsed into mPlsUrlList first. add() then posts the station to the
 * profile's "liveRadio add" API and starts playback. When updateData receives an OK play response,
 * it shows the now-playing pane and adds the playlist entry. Every step reads mSelectedPosition,
 * so it must still point at the clicked station when these callbacks run.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.net.Uri;
import android.os.Bundle;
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
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRLiveStation;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRStream;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class IHRLiveStationsFragment extends IHRItemFragment<IHRLiveStation> {
    public static final String TAG = "IHRLiveStationsFragment";
    /**
     * Request types stored under KEY_REQ_TYPE; onCreate's switch uses them to choose which query
     * parameters to send.
     */
    public static final int BY_CITY = 1;
    public static final int BY_LOCATION = 2;
    public static final int BY_QUERY = 3;
    public static final int BY_GENRE = 4;

    private String mCityName;
    private String mQuery;
    private String mSort;
    private int mId;
    private int mReqType;
    private static final String KEY_CITY_NAME = "city";
    private static final String KEY_QUERY = "query";
    private static final String KEY_SORT = "sort";
    private static final String KEY_ID = "id";
    private static final String KEY_REQ_TYPE = "req_type";
    /**
     * Parallel to mDataList: index i holds the URL chosen for station i, or "" when the station
     * has none.
     */
    private ArrayList<String> mStreamUrlList = new ArrayList<>();
    /**
     * Entries parsed from the most recently downloaded PLS file; only the first one is played.
     */
    private ArrayList<String> mPlsUrlList = new ArrayList<>();

    /**
     * Posts the station id and name to the profile's live radio list, and starts playback only
     * when that request succeeds. The success path reads the station id and URL through
     * mSelectedPosition, not through the argument, so callers pass the selected station.
     */
    private void add(IHRLiveStation station) {
        new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                String plainTextInfo = IHRPlayer.makeIHRPlayInfo(1, mIhrDB.getSessionId(), mIhrDB.getProfileId(), "", String.valueOf(mDataList.get(mSelectedPosition).id), mIhrDB.getProfileId());

                // Check if url ends with 'pls'
                if (mStreamUrlList.get(mSelectedPosition).endsWith("pls")) {
                    playRadio(mPlsUrlList.get(0), plainTextInfo);
                } else {
                    playRadio(mStreamUrlList.get(mSelectedPosition), plainTextInfo);
                }
            }
        }).setSecureApi("liveRadio", mIhrDB.getProfileId(), "add").setPostMethod().setAccount(mIhrDB, false)
                .addParameter("liveRadioStationId", station.id)
                .addParameter("liveRadioStationName", station.name).send();
    }

    public static IHRLiveStationsFragment newInstance() {
        return new IHRLiveStationsFragment();
    }

    public static IHRLiveStationsFragment newInstance(String cityName) {
        IHRLiveStationsFragment fragment = new IHRLiveStationsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CITY_NAME, cityName);
        bundle.putInt(KEY_REQ_TYPE, BY_CITY);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Lists stations near the device: onCreate sends useIP=true with no city, country or query.
     */
    public static IHRLiveStationsFragment newInstance(boolean isUsingIP) {
        IHRLiveStationsFragment fragment = new IHRLiveStationsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_REQ_TYPE, BY_LOCATION);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static IHRLiveStationsFragment newInstance(String query,
                                                      String sortBy,
                                                      int limit) {
        IHRLiveStationsFragment fragment = new IHRLiveStationsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_QUERY, query);
        bundle.putString(KEY_SORT, sortBy);
        bundle.putInt(KEY_REQ_TYPE, BY_QUERY);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static IHRLiveStationsFragment newInstance(int genreId,
                                                      String sortBy,
                                                      int limit) {
        IHRLiveStationsFragment fragment = new IHRLiveStationsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, genreId);
        bundle.putString(KEY_SORT, sortBy);
        bundle.putInt(KEY_REQ_TYPE, BY_GENRE);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Keys absent for the chosen type read as null or 0; for example, mId is 0 for BY_CITY and
        // is not sent.
        mReqType = args.getInt(KEY_REQ_TYPE);
        mCityName = args.getString(KEY_CITY_NAME);
        mQuery = args.getString(KEY_QUERY);
        mSort = args.getString(KEY_SORT);
        mId = args.getInt(KEY_ID);

        IHRRequest.Builder builder = new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                // Parses the "hits" array of the response into station objects.
                List<IHRLiveStation> liveStations = new OnlineListDataReader<IHRLiveStation>(IHRLiveStation.class, "hits").readList(response);
                // Both lists are cleared so that a repeated response replaces the data rather than
                // appending to it.
                mDataList.clear();
                mStreamUrlList.clear();
                // Adds one URL per station, preferring shoutcast, then HLS, then PLS. An empty
                // string marks a station with none of them, and onItemClick shows a "not yet
                // supported" toast for it.
                for (IHRLiveStation liveStation : liveStations) {
                    if (liveStation.streams == null) {
                        mStreamUrlList.add("");
                    } else {
                        IHRStream stream = liveStation.streams;
                        if (stream.shoutcast_stream != null && !TextUtils.isEmpty(stream.shoutcast_stream)) {
                            mStreamUrlList.add(stream.shoutcast_stream);
                        } else if (stream.hls_stream != null && !TextUtils.isEmpty(stream.hls_stream)) {
                            mStreamUrlList.add(stream.hls_stream);
                        } else if (stream.pls_stream != null && !TextUtils.isEmpty(stream.pls_stream)) {
                            mStreamUrlList.add(stream.pls_stream);
                        } else {
                            mStreamUrlList.add("");
                        }
                    }
                }
                // Stations are added after their URLs in the same order, so mDataList and
                // mStreamUrlList keep equal sizes and matching indexes.
                mDataList.addAll(liveStations);
                refreshDataList();
            }
        }).setSecureApi("content", "liveStations");

        // Any other type value adds no filter and sends only the limit.
        switch (mReqType) {
            case BY_CITY:
                builder.addParameter("offset", 0)
                        .addParameter("countryCode", mIhrDB.getCountryCode())
                        .addParameter("city", mCityName);
                break;
            case BY_LOCATION:
                builder.addParameter("offset", 0)
                        .addParameter("useIP", true);
                break;
            case BY_QUERY:
                builder.addParameter("offset", 0)
                        .addParameter("countryCode", mIhrDB.getCountryCode())
                        .addParameter("q", mQuery)
                        .addParameter("sort", mSort);
                break;
            // A genre request sends no offset or countryCode, unlike the other types.
            case BY_GENRE:
                builder.addParameter("genreId", mId);
                break;
        }
        // Every request type asks for at most 300 stations.
        builder.addParameter("limit", 300)
                .send();
    }

    /**
     * Builds the now-playing item for the selected station from its name, logo and id; a null logo
     * becomes an empty Uri.
     */
    public AudioItem getTrack() {
        String logoUrl = null;
        if (mDataList.get(mSelectedPosition) != null)
            logoUrl = mDataList.get(mSelectedPosition).logo;
        return new AlbumArtItem(mDataList.get(mSelectedPosition).name, "", Uri.parse(logoUrl == null ? "" : logoUrl), "", 0, null,String.valueOf(mDataList.get(mSelectedPosition).id));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            IHRLiveStation liveStation = mDataList.get(position);
            EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            itemHolder.title.setText(liveStation.name);
            itemHolder.subtitle.setText(liveStation.description);
            itemHolder.duration.setVisibility(View.GONE);
            // The logo is passed through getImageURL and requested scaled to width 100.
            loadCoverArtSmall(getActivity(), itemHolder.cover, "http://img.iheart.com/api/imscale?w=100&img=" + getImageURL(liveStation.logo));
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        mSelectedPosition = position;
        if (mStreamUrlList.get(mSelectedPosition).length() > 0) {
            // Checking if stream url ends with pls
            if (mStreamUrlList.get(mSelectedPosition).endsWith("pls")) {
                EmbeddedBaseFragment.sendHttpGetRequest(getActivity(), mStreamUrlList.get(mSelectedPosition), new EmbeddedBaseFragment.RequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        //Parsing the pls file and get the streaming url.
                        mPlsUrlList.clear();
                        // Splits the playlist on both LF and CRLF line endings.
                        String mRes[] = response.split("\r?\n");
                        for (int i = 0; i < mRes.length; i++) {
                            if (mRes[i].startsWith("File")) {
                                // Skips the "FileN=" prefix, whose length grows with N: "File1="
                                // is 6 characters, "File10=" 7 and "File100=" 8. The width is
                                // chosen from how many entries are already collected, so it
                                // assumes the File lines are numbered 1, 2, 3 in order. For
                                // example, with 9 entries stored, the tenth line "File10=x" yields
                                // "x".
                                int startIndex = 6;
                                if (mPlsUrlList.size() >= 99) {
                                    startIndex = 8;
                                } else if (mPlsUrlList.size() >= 9) {
                                    startIndex = 7;
                                }
                                mPlsUrlList.add(mRes[i].substring(startIndex));
                            }
                        }
                        // Nothing is played when the playlist has no "File" line.
                        if (mPlsUrlList.isEmpty()) {
                            return;
                        }
                        add(mDataList.get(mSelectedPosition));
                    }

                    // A failed download leaves the click without effect: nothing is played and no
                    // message is shown.
                    @Override
                    public void onFailed(int responseCode) {

                    }
                });

            } else {
                add(mDataList.get(mSelectedPosition));
            }
        } else {
            makeToast(getString(R.string.iheartradio_info_not_yet_supported));
        }
    }

    @Override
    public void updateData(final MultiroomResponse<?> response, final InetSocketAddress addr) {
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (response.isResultOk()) {
                        if (response instanceof ContentsProviderPlayResponse) {
                            mActivityReference.get().setCPView(getTrack(), true);
                            mActivityReference.get().showSlidingUpPane();
                            // Marks the play as started from live radio, carrying the selected
                            // station id.
                            String logInfo = IHRPlayer.makeIHRLoggingInfo(IHRPlayer.PLAYED_FROM_LR, "", 0, "" + mDataList.get(mSelectedPosition).id, 0, 0 ,0, 0, "");
                            // Check if url ends with 'pls' to add playList
                            if (mStreamUrlList.get(mSelectedPosition).endsWith("pls")) {
                                addPlaylistForLiveRadio("" + mDataList.get(mSelectedPosition).id, mPlsUrlList.get(0), mDataList.get(mSelectedPosition), logInfo);
                            } else {
                                addPlaylistForLiveRadio("" + mDataList.get(mSelectedPosition).id, mStreamUrlList.get(mSelectedPosition), mDataList.get(mSelectedPosition), logInfo);
                            }
                        }
                    }
                }
            });
        }
    }

}
