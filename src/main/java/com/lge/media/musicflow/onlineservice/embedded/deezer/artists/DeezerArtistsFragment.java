/*
 * Shows a list of Deezer artists and, depending on how it was opened, either opens an artist's
 * tracks or plays the artist's radio on the selected speaker. onCreate passes the argument URL to
 * passURL. onComplete then parses each response according to mRequestType: artist pages are
 * appended to mDataList and their "next" field is kept in mNextURL, while a radio response fills
 * mTrackList. Radio playback is a chain: the first track goes out as a play request, and once the
 * speaker answers OK in updateData, all radio tracks are sent as a playlist. An overflow menu adds
 * or removes the artist from favorites through DeezerProcessLibrary, with mSelectedPosition and
 * mLibraryAction carrying the row and action to the callbacks.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.artists;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerProcessLibrary;
import com.lge.media.musicflow.onlineservice.embedded.deezer.Responsable;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerArtist;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerTrackItem;
import com.lge.media.musicflow.onlineservice.embedded.playlists.OnlinePlaylist;
import com.lge.media.musicflow.playback.GroupRouteDialog;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ContentsProviderAddPlayListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import io.mikael.urlbuilder.UrlBuilder;

public class DeezerArtistsFragment extends DeezerItemFragment<DeezerArtist> implements Responsable {

    /**
     * Values for the from_where argument; FROM_CHART, FROM_SEARCH and FROM_MY_ARTIST each change a
     * branch in onComplete, onItemClick or onRequestResult, while FROM_NORMAL takes no special
     * path.
     */
    public static final int FROM_NORMAL = 0;
    public static final int FROM_SEARCH = 1;
    public static final int FROM_MY_ARTIST = 2;
    public static final int FROM_CHART = 3;
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_FROM_WHERE = "from_where";
    private static final String KEY_URL = "url";
    private static final String KEY_ARTIST_TYPE = "artist_type";
    /**
     * Radio tracks of the selected artist; onItemClick clears it before a new radio request and
     * trackSearchComplete only appends, so it holds one artist's radio at a time.
     */
    private ArrayList<DeezerTrackItem> mTrackList = new ArrayList<>();
    /**
     * Playlist entries rebuilt from mTrackList in updateData each time the speaker accepts a play
     * request.
     */
    private ArrayList<OnlinePlaylist> mStreamingUrlList = new ArrayList<>();
    /**
     * Zero sets up the overflow button in onBindViewHolder and makes a row click open the artist's
     * tracks; any other value skips the overflow setup and makes a click outside search start the
     * artist's radio.
     */
    private int mArtistType = 0;

    private int mFromWhere = FROM_NORMAL;

    /**
     * Selects how onComplete parses the next response.
     */
    private enum RequestType {
        ARTIST,
        TRACKS,
        TRACK
    }

    /**
     * Set to TRACKS just before a radio request and back to ARTIST once its tracks are parsed, so
     * later responses are read as artist pages again.
     */
    private RequestType mRequestType = RequestType.ARTIST;

    /**
     * Row index in mDataList chosen by the overflow button or a radio click; the popup actions,
     * radio URLs and favorite toasts all read it later, so it must still point at that row when
     * their callbacks arrive.
     */
    private int mSelectedPosition = 0;
    /**
     * Last favorite action sent to DeezerProcessLibrary; onRequestResult uses it to pick the
     * message.
     */
    private int mLibraryAction = 0;

    /**
     * Appends one page of artists on the calling thread, then posts to the main looper because the
     * list may only be refreshed there; each page hides the progress bar and re-evaluates the
     * empty view.
     */
    private void artistSearchComplete(List<DeezerArtist> deezerResults) {
        this.mDataList.addAll(deezerResults);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setProgressBarVisibility(false);
                mRecyclerAdapter.notifyDataSetChanged();
                setEmptyView();
            }
        });
    }

    /**
     * Packs the start URL, artist type and origin into the fragment arguments, which Android keeps
     * across recreation, so onCreate can read them.
     */
    public static DeezerArtistsFragment newInstance(String url, int type, int fromWhere) {
        DeezerArtistsFragment deezerArtistsFragment = new DeezerArtistsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putInt(KEY_ARTIST_TYPE, type);
        args.putInt(KEY_FROM_WHERE, fromWhere);
        deezerArtistsFragment.setArguments(args);
        return deezerArtistsFragment;
    }

    /**
     * Stores the radio tracks, then on the main thread sends the first one to the selected speaker
     * as a play request; nothing is sent if no speaker is selected or the radio came back empty.
     * The full queue follows from updateData only after the speaker accepts this request.
     */
    private void trackSearchComplete(List<DeezerTrackItem> trackList) {
        this.mTrackList.addAll(trackList);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final InetSocketAddress inetSocketAddress = getSelectedRouteSocketAddress();
                if (inetSocketAddress != null && !mTrackList.isEmpty()) {
                    // Start playback of the first radio track on the selected speaker
                    String streamingUrl = UrlBuilder
                            .fromString("https://api.deezer.com/streaming_url.php")
                            .addParameter("access_token", getAccessToken())
                            .addParameter("artist_id",
                                    String.valueOf(mDataList.get(mSelectedPosition).getId()))
                            .addParameter("track_id", String.valueOf(mTrackList.get(0).getId())).toString();
                    writeToSocket(inetSocketAddress, new ContentsProviderPlayRequest(
                            0,
                            streamingUrl, mSelectedPosition, 1));
                }
            }
        });
    }

    /**
     * Builds the overflow menu for the row at mSelectedPosition, which the caller must set first;
     * of the two favorite items only one stays visible.
     */
    public void createPopupWindow(Context context, View target) {
        PopupMenu popupMenu = new PopupMenu(context, target);
        popupMenu.getMenuInflater().inflate(R.menu.ab_deezer, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_to_favorite:
                        // Stored before the request so onRequestResult knows which action
                        // succeeded.
                        mLibraryAction = DeezerProcessLibrary.ADD_FAVORITE_ARTIST;
                        DeezerProcessLibrary
                                .getInstance(getActivity())
                                .with(DeezerArtistsFragment.this, 0L, mDataList.get(mSelectedPosition).getId(),
                                        mLibraryAction)
                                .handle();
                        return true;
                    case R.id.remove_from_favorite:
                        mLibraryAction = DeezerProcessLibrary.REMOVE_FAVORITE_ARTIST;
                        DeezerProcessLibrary
                                .getInstance(getActivity())
                                .with(DeezerArtistsFragment.this, 0L, mDataList.get(mSelectedPosition).getId(),
                                        mLibraryAction)
                                .handle();
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Offer only the favorite action that matches the artist's current state
        if (mFavoriteInfo.checkLibrary(mDataList.get(mSelectedPosition).getId())) {
            if (mFavoriteInfo.getFavoriteArrayList()
                    .get(mFavoriteInfo.getSelectedPosition()).getIsFavoriteArtist()) {
                popupMenu.getMenu().findItem(R.id.add_to_favorite).setVisible(false);
            } else {
                popupMenu.getMenu().findItem(R.id.remove_from_favorite).setVisible(false);
            }
        } else {
            // An artist not found in the library can only be added.
            popupMenu.getMenu().findItem(R.id.remove_from_favorite).setVisible(false);
        }

        // The shared menu also carries track and playlist actions that do not apply to an artist
        // row, so they are all hidden.
        popupMenu.getMenu().findItem(R.id.play).setVisible(false);
        popupMenu.getMenu().findItem(R.id.play_next).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_now_playing_list).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_tracks_you_love).setVisible(false);
        popupMenu.getMenu().findItem(R.id.remove_from_tracks_you_love).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(false);
        popupMenu.getMenu().findItem(R.id.remove_from_playlist).setVisible(false);
        popupMenu.getMenu().findItem(R.id.album_page).setVisible(false);
        popupMenu.getMenu().findItem(R.id.artist_page).setVisible(false);
        popupMenu.show();
    }

    /**
     * Builds the now-playing item from the first radio track, the one trackSearchComplete sent, so
     * mTrackList must be non-empty. A missing album or thumbnail gives an empty Uri instead of
     * parsing null.
     */
    public AudioItem getTrack() {
        String imageURL = null;
        if (mTrackList.get(0).album != null) {
            imageURL = mTrackList.get(0).album.getThumbnailUrl();
        }
        return new com.lge.media.musicflow.library.item.AudioItem(mTrackList.get(0).title,
                "", Uri.parse(imageURL == null ? "" : imageURL), "", 0L, null, mTrackList.get(0).getId());
    }

    /**
     * Streaming URL for the radio track at position in mTrackList, tied to the artist at
     * mSelectedPosition; for position 2 the track_id is the third radio track's id. It has the
     * same form as the URL built inline in trackSearchComplete.
     */
    public String makeRadioURL(int position) {
        return UrlBuilder
                .fromString("https://api.deezer.com/streaming_url.php")
                .addParameter("access_token", getAccessToken())
                .addParameter("artist_id",
                        String.valueOf(mDataList.get(mSelectedPosition).getId()))
                .addParameter("track_id", String.valueOf(mTrackList.get(position).getId())).toString();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Rows of other view types are left unchanged here; item rows always show the cover,
        // loaded from the artist's thumbnail URL.
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            itemHolder.subtitle.setVisibility(View.GONE);
            itemHolder.duration.setVisibility(View.GONE);
            itemHolder.title.setText(mDataList.get(position).name);
            itemHolder.cover.setVisibility(View.VISIBLE);
            loadCoverArt(getActivity(), itemHolder.cover, mDataList.get(position).getThumbnailUrl());
            if (mArtistType == 0) {
                itemHolder.overflowButton.setVisibility(View.VISIBLE);
                itemHolder.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).name));
                // The position travels in the tag and is parsed back on click, so the click reads
                // the row this holder was last bound to.
                itemHolder.overflowButton.setTag(position);
                itemHolder.overflowButton.setFocusable(false);
                itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedPosition = Integer.parseInt(v.getTag().toString());
                        createPopupWindow(getActivity(), v);
                    }
                });
            }
        }
    }

    @Override
    public void onComplete(String result) {
        super.onComplete(result);
        // Chart responses wrap the artist list in an "artists" object
        if (mFromWhere == FROM_CHART) {
            // Any JSON error here is only printed, and result keeps the raw response text.
            try {
                JSONObject jsonObject = new JSONObject(result);
                result = jsonObject.getString("artists");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // For an artist page the "data" array becomes rows and the "next" field becomes mNextURL;
        // if "next" is missing or the text is not JSON, mNextURL is set to null.
        if (mRequestType == RequestType.ARTIST) {
            OnlineListDataReader<DeezerArtist> reader = new OnlineListDataReader<>(DeezerArtist.class, "data");
            List<DeezerArtist> list = reader.readList(result);
            artistSearchComplete(list);
            try {
                JSONObject jsonObject = new JSONObject(result);
                mNextURL = jsonObject.getString("next");
            } catch (JSONException e) {
                mNextURL = null;
            }
            return;
        }

        if (mRequestType == RequestType.TRACKS) {
            OnlineListDataReader<DeezerTrackItem> reader = new OnlineListDataReader<>(DeezerTrackItem.class, "data");
            List<DeezerTrackItem> list = reader.readList(result);
            // Reset before handing off so the next response, such as a further artist page, is
            // parsed as artists.
            mRequestType = RequestType.ARTIST;
            trackSearchComplete(list);
        }
    }

    /**
     * Reads the arguments before the first request because onComplete, onItemClick and
     * onBindViewHolder depend on mFromWhere and mArtistType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromWhere = getArguments().getInt(KEY_FROM_WHERE);
        mArtistType = getArguments().getInt(KEY_ARTIST_TYPE);
        if (mProgressBarRequested == 0) {
            setProgressBarVisibility(true);
        }
        passURL(getArguments().getString(KEY_URL));
    }

    /**
     * A click from search results, or with mArtistType 0, opens the artist's tracks; otherwise it
     * starts radio. Example: FROM_SEARCH with type 1 still opens tracks, while FROM_CHART with
     * type 1 plays radio.
     */
    @Override
    public void onItemClick(View v, int position, long itemId) {
        if (mFromWhere == FROM_SEARCH || mArtistType == 0) {
            startTracksActivity(v, mDataList.get(position), false);
        } else {
            // Play the artist's radio, asking for a speaker first if none is selected
            mSelectedPosition = position;
            // Cleared here because trackSearchComplete only appends.
            mTrackList.clear();
            if (getSelectedRouteSocketAddress() != null) {
                mRequestType = RequestType.TRACKS;
                String url = UrlBuilder
                        .fromString("https://api.deezer.com")
                        .withPath("/artist/" + mDataList.get(position).getId() + "/radio")
                        .addParameter("access_token", getAccessToken()).addParameter("output", "json").toString();
                passURL(url);
            } else {
                // Marks that this fragment opened the dialog, so onRouteSelected can resume the
                // radio request for the row saved in mSelectedPosition.
                mIsSendToSpeakerDialogExecuted = true;
                GroupRouteDialog.newInstance(1).
                        show(getActivity().getSupportFragmentManager(), "send_to_speaker_dialog");
            }
        }
    }

    /**
     * Failed requests are ignored without a message; on success the message is chosen from
     * mLibraryAction on the main thread.
     */
    @Override
    public void onRequestResult(boolean isSuccess) {
        if (!isSuccess) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The user may have left the screen before the answer came.
                if (!isAdded()) return;
                switch (mLibraryAction) {
                    case DeezerProcessLibrary.ADD_FAVORITE_ARTIST:
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.added_to_artist_successfully), Toast.LENGTH_SHORT).show();
                        break;
                    case DeezerProcessLibrary.REMOVE_FAVORITE_ARTIST:
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.remove_from_artist_successfully, mDataList.get(mSelectedPosition).name), Toast.LENGTH_SHORT).show();
                        // In the user's own artist list a removed artist is dropped from the rows
                        // at once; other lists keep showing it.
                        if (mFromWhere == FROM_MY_ARTIST) {
                            mDataList.remove(mSelectedPosition);
                            mRecyclerAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Resumes a radio request deferred by onItemClick once a speaker is available; the flag is
     * cleared on every call, so a later route change without a new click sends nothing.
     */
    @Override
    public void onRouteSelected(MusicFlowRoute route) {
        if (mIsSendToSpeakerDialogExecuted && getSelectedRouteSocketAddress() != null) {
            String url = UrlBuilder
                    .fromString("https://api.deezer.com")
                    .withPath("/artist/" + mDataList.get(mSelectedPosition).getId() + "/radio")
                    .addParameter("access_token", getAccessToken()).addParameter("output", "json").toString();
            mRequestType = RequestType.TRACKS;
            passURL(url);
        }
        mIsSendToSpeakerDialogExecuted = false;
    }

    /**
     * Registered in onStart and removed in onStop, so route callbacks reach this fragment only
     * while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        MediaRouteService.addRouteListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaRouteService.removeRouteListener(this);
    }

    /**
     * Handles the speaker's reply to the play request from trackSearchComplete, and does nothing
     * if the activity reference is gone. On an OK result the first track is shown as now playing.
     * mStreamingUrlList is then cleared and refilled with every radio track, the first included,
     * each with its makeRadioURL address. It is sent as one playlist, and clearing first keeps a
     * repeated OK reply from queuing the tracks twice.
     */
    @Override
    public void updateData(final MultiroomResponse<?> multiroomResponse, final InetSocketAddress inetSocketAddress) {
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (multiroomResponse instanceof ContentsProviderPlayResponse) {
                        ContentsProviderPlayResponse contentsProviderPlayResponse =
                                (ContentsProviderPlayResponse) multiroomResponse;
                        if (contentsProviderPlayResponse.isResultOk()) {
                            mActivityReference.get().setCPView(getTrack(), true);
                            mActivityReference.get().showSlidingUpPane();
                            // Queue the remaining radio tracks on the speaker
                            mStreamingUrlList.clear();
                            for (int i = 0; i < mTrackList.size(); i++) {
                                mStreamingUrlList.add(new OnlinePlaylist(
                                        mTrackList.get(i).title,
                                        "",
                                        makeRadioURL(i),
                                        mTrackList.get(i).album != null ? mTrackList.get(i).album.getThumbnailUrl() : "",
                                        true,
                                        1));
                            }
                            writeToSocket(inetSocketAddress,
                                    new ContentsProviderAddPlayListRequest(mStreamingUrlList));
                        }
                    }
                }
            });
        }
    }
}
