/*
 * Lists Deezer tracks from a given URL and plays a tapped row with all loaded rows as the queue. A
 * per-row overflow menu can queue a track, open its artist or album, or add it to "tracks you
 * love" or a chosen playlist. onCreate requests the URL with nb_items=100 added. onComplete parses
 * the track array, whether at the top level or nested under "tracks", then rebuilds the play queue
 * and records the "next" URL. getTrack turns a row into an AudioItem, swapping in the alternative
 * track when the original is not readable. Library changes go through DeezerProcessLibrary with
 * this fragment as the Responsable. mSelectedPosition, set when a row or its menu button is
 * tapped, decides which track every menu action, dialog result and toast uses.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.tracks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerProcessLibrary;
import com.lge.media.musicflow.onlineservice.embedded.deezer.Responsable;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerPlaylist;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerTrackItem;
import com.lge.media.musicflow.onlineservice.embedded.deezer.playlists.DeezerPlaylistsDialog;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import io.mikael.urlbuilder.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeezerTracksFragment extends DeezerItemFragment<DeezerTrackItem> implements Responsable {
    /**
     * Bundle key for the source URL. onCreate reads it back together with KEY_FROM_SEARCH.
     */
    private static final String KEY_URL = "key_url";
    public static final int TYPE_TRACK = 0;
    public static final int TYPE_RADIO = 1;

    private static final String KEY_FROM_SEARCH = "from_search";
    private boolean mFromSearch = false;
    /**
     * The playback queue for row taps. onComplete rebuilds it from the current rows.
     */
    private List<AudioItem> mTrackList = new ArrayList<>();
    /**
     * Index into DeezerFavoriteInfo's playlist list. It is set to 0 for the direct "tracks you
     * love" action or to the dialog's choice, and the success toast reads it to name the playlist.
     */
    private int mPlaylistPosition = 0;

    public static DeezerTracksFragment newInstance(String url, boolean fromSearch) {
        DeezerTracksFragment deezerTracksFragment = new DeezerTracksFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putBoolean(KEY_FROM_SEARCH, fromSearch);
        deezerTracksFragment.setArguments(args);
        return deezerTracksFragment;
    }

    /**
     * Requires mSelectedPosition to already point at the row whose button was tapped, as the
     * overflow listener in onBindViewHolder ensures. The listener and the visibility checks below
     * all act on that row.
     */
    public void createPopupWindow(Context context, View anchor) {
        PopupMenu dropDownMenu = new PopupMenu(context, anchor);
        MenuInflater menuInflater = dropDownMenu.getMenuInflater();
        menuInflater.inflate(R.menu.ab_deezer, dropDownMenu.getMenu());
        dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                switch (id) {
                    case R.id.play:
                        ((MediaBaseActivity) getActivity()).playTrack(getTrack(mSelectedPosition));
                        break;
                    case R.id.play_next:
                        MediaBaseActivity.getMediaPlayService().addNext(getTrack(mSelectedPosition));
                        break;
                    case R.id.add_to_now_playing_list:
                        MediaBaseActivity.getMediaPlayService().addLast(getTrack(mSelectedPosition));
                        break;
                    case R.id.artist_page:
                        // The anchor view and the row's artist or album object are handed to
                        // startTracksActivity to open that page.
                        startTracksActivity(anchor, mDataList.get(mSelectedPosition).artist, true);
                        break;
                    case R.id.album_page:
                        startTracksActivity(anchor, mDataList.get(mSelectedPosition).album, true);
                        break;
                    case R.id.add_to_tracks_you_love:
                        // Playlist index 0 serves as the loved-tracks list, so the request targets
                        // its id. The reset lets the success toast name that same playlist.
                        mPlaylistPosition = 0;
                        DeezerProcessLibrary.getInstance(getActivity()).with(DeezerTracksFragment.this,
                                DeezerFavoriteInfo.getInstance().getPlaylist().get(0).getId(),
                                mDataList.get(mSelectedPosition).getId(),
                                DeezerProcessLibrary.ADD_TO_LOVED_TRACKS).handle();
                        break;
                    case R.id.add_to_playlist:
                        DeezerPlaylistsDialog dialog = DeezerPlaylistsDialog.newInstance();
                        dialog.setTargetFragment(DeezerTracksFragment.this,
                                MultiroomDialogFragment.DEEZER_PLAYLIST_DIALOG_REQUEST_CODE);
                        dialog.show(getActivity().getSupportFragmentManager(), "playlist_dialog");
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        // The "add to tracks you love" entry is hidden when checkLibrary reports the track id and
        // the favorite entry at getSelectedPosition is flagged as tracks-you-love.
        if (mFavoriteInfo.checkLibrary(mDataList.get(mSelectedPosition).getId())) {
            if(mFavoriteInfo.getFavoriteArrayList().get(mFavoriteInfo.getSelectedPosition()).getIsTracksYouLove()) {
                dropDownMenu.getMenu().findItem(R.id.add_to_tracks_you_love).setVisible(false);
            }
        }

        // The favorite and removal entries from the shared menu resource are always hidden in this
        // list.
        dropDownMenu.getMenu().findItem(R.id.add_to_favorite).setVisible(false);
        dropDownMenu.getMenu().findItem(R.id.remove_from_favorite).setVisible(false);
        dropDownMenu.getMenu().findItem(R.id.remove_from_tracks_you_love).setVisible(false);
        dropDownMenu.getMenu().findItem(R.id.remove_from_playlist).setVisible(false);

        // In radio mode the three entries that play or queue tracks are hidden, leaving navigation
        // and library actions.
        if(PlaybackService2.isRadioMode()){
            dropDownMenu.getMenu().findItem(R.id.play).setVisible(false);
            dropDownMenu.getMenu().findItem(R.id.play_next).setVisible(false);
            dropDownMenu.getMenu().findItem(R.id.add_to_now_playing_list).setVisible(false);
        }

        dropDownMenu.show();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is a track, so 0 is always returned, which matches the 0 check in
        // onBindViewHolder.
        return TYPE_TRACK;
    }

    /**
     * For a row whose readable flag is false and that has an alternative, that alternative's
     * title, album, artist and duration are used. A null album gives an empty cover Uri, and a
     * null artist gives an empty name. Duration is in seconds and becomes milliseconds, so 215
     * becomes 215000. The stream Uri comes from makeTrackURL, which makes the same substitution.
     */
    public AudioItem getTrack(int position) {
        DeezerTrackItem track = mDataList.get(position);
        if (!track.readable && track.alternative != null) {
            track = track.alternative;
        }

        String coverURL = null;
        if (track.album != null) {
            coverURL = track.album.getThumbnailUrl();
        }

        String artistName = "";
        if (track.artist != null) {
            artistName = track.artist.name;
        }

        return new com.lge.media.musicflow.library.item.AudioItem(
                track.title,
                "",
                Uri.parse(coverURL == null ? "" : coverURL),
                artistName,
                1000L * track.duration,
                Uri.parse(makeTrackURL(position)),
                track.getId());
    }

    /**
     * Builds one AudioItem per row in row order, so queue index i is row i and a row position can
     * be used as the start index.
     */
    public List<AudioItem> getTrackList() {
        List<AudioItem> trackList = new ArrayList<>();
        for (int i = 0; i < mDataList.size(); i++) {
            trackList.add(getTrack(i));
        }
        return trackList;
    }

    /**
     * position is a row position, not a track id. The same alternative substitution as getTrack applies,
     * so the stream matches the metadata.
     */
    public String makeTrackURL(int position) {
        DeezerTrackItem track = null, originalTrack = mDataList.get(position);
        if (!originalTrack.readable && originalTrack.alternative != null) {
            track = originalTrack.alternative;
        } else {
            track = originalTrack;
        }

        // Builds the stream request from the access token and the chosen track id, giving
        // streaming_url.php?access_token=…&track_id=<id>.
        String url = "https://api.deezer.com/streaming_url.php";
        return UrlBuilder.fromString(url).addParameter("access_token", getAccessToken()).addParameter("track_id", String.valueOf(track.getId())).toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MultiroomDialogFragment.DEEZER_PLAYLIST_DIALOG_REQUEST_CODE) {
            // -1 stands for no playlist chosen, in which case nothing is sent.
            mPlaylistPosition = data.getIntExtra("playlist_dialog_request", -1);
            if (mPlaylistPosition != -1) {
                int action = -1;
                // Playlist 0 gets action 2, the same as the direct "tracks you love" entry.
                // Every other playlist gets 0.
                if (mPlaylistPosition == 0) {
                    action = DeezerProcessLibrary.ADD_TO_LOVED_TRACKS;
                } else {
                    action = DeezerProcessLibrary.ADD_TRACK_TO_PLAYLIST;
                }
                // The playlist id is taken from the favorite list at the chosen index. The track
                // is the row whose menu opened the dialog, which is still in mSelectedPosition.
                DeezerProcessLibrary.getInstance(getActivity()).with(DeezerTracksFragment.this,
                        DeezerFavoriteInfo.getInstance().getPlaylist().get(mPlaylistPosition).getId(),
                        mDataList.get(mSelectedPosition).getId(),
                        action).handle();
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            EmbeddedBaseFragment.ItemViewHolder viewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            viewHolder.title.setText(mDataList.get(position).title);
            viewHolder.subtitle.setText(mDataList.get(position).artist != null ? mDataList.get(position).artist.name : "");

            // A duration of 0 hides the text but keeps its space in the row. Otherwise seconds are
            // converted to milliseconds, so 185 is passed as 185000 to both the visible and the
            // spoken format.
            if (mDataList.get(position).duration == 0) {
                viewHolder.duration.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.duration.setVisibility(View.VISIBLE);
                viewHolder.duration.setText(DeviceUtils.formatDuration((mDataList.get(position).duration * 1000L)));
                viewHolder.duration.setContentDescription(DeviceUtils.formatDurationLocalized(
                        getActivity(),
                        mDataList.get(position).duration * 1000L));
            }
            viewHolder.overflowButton.setVisibility(View.VISIBLE);
            viewHolder.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).title));
            // The tag is rewritten on every bind, so a recycled holder's button always reports the
            // row it currently shows. The click reads it back with parseInt.
            viewHolder.overflowButton.setTag(position);
            viewHolder.overflowButton.setFocusable(false);
            viewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    createPopupWindow(getActivity(), v);
                }
            });
            // With no album, the default cover art is loaded instead.
            if (mDataList.get(position).album != null) {
                loadCoverArt(getActivity(), viewHolder.cover, mDataList.get(position).album.getThumbnailUrl());
            } else {
                loadDefaultCoverArt(getActivity(), viewHolder.cover);
            }
        }
    }

    @Override
    public void onComplete(String responseText) {
        super.onComplete(responseText);
        OnlineListDataReader<DeezerTrackItem> reader;
        String jsonResponse = responseText;
        // Search-style responses wrap the track list in a "tracks" object. getString returns that
        // object as text, and the "data" array inside it is then read. Other responses have no
        // "tracks" key, so JSONException leaves jsonResponse as the full response.
        try {
            JSONObject object = new JSONObject(responseText);
            jsonResponse = object.getString("tracks");
            if (jsonResponse == null) {
                jsonResponse = responseText;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            //URL without "tracks" property.
        }
        reader = new OnlineListDataReader<>(DeezerTrackItem.class, "data");
        dataSearchComplete(reader.readList(jsonResponse));
        // Replaced, so the queue matches the current rows.
        mTrackList.clear();
        mTrackList.addAll(getTrackList());

        // The full response is parsed again for the paging link. A response without "next" sets
        // mNextURL to null.
        try {
            JSONObject object = new JSONObject(responseText);
            mNextURL = object.getString("next");
        } catch (JSONException e) {
            mNextURL = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromSearch = getArguments().getBoolean(KEY_FROM_SEARCH);
        if (mProgressBarRequested == 0) {
            setProgressBarVisibility(true);
        }
        // Appends "&nb_items=100", which assumes the URL already has a query string, as the URLs
        // built with access_token do, e.g.
        // …/recommendations/tracks?access_token=…&output=json&nb_items=100.
        passURL(getArguments().getString(KEY_URL) + "&nb_items=100");
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        // Playback starts from mTrackList at the tapped index. The queue only holds the rows
        // present at the last onComplete.
        mSelectedPosition = position;
        ((MediaBaseActivity) getActivity()).playTrack(mTrackList, mSelectedPosition);
    }

    @Override
    public void onRequestResult(boolean success) {
        if (success) {
            // The result is posted to the main looper because the Toast is shown from there. A
            // failed request shows nothing.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The track and playlist names are read when the Runnable runs, from
                    // mSelectedPosition and mPlaylistPosition.
                    Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.added_to_playlist_successfully,
                                    mDataList.get(mSelectedPosition).title,
                                    DeezerFavoriteInfo.getInstance().getPlaylist().get(mPlaylistPosition).title),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
