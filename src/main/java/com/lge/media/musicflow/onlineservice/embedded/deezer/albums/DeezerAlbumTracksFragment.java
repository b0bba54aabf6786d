/*
 * Lists the tracks of one Deezer album and lets the user play them or add them to the user's
 * library. onCreate reads the album from the arguments and requests its data from the public API.
 * onComplete parses the tracks array into the shared data list, appends the playable tracks to
 * mTrackList and keeps the next page URL. Tapping a row plays from mTrackList, while the overflow
 * popup queues a track, adds it to loved tracks or opens a playlist picker whose choice comes back
 * through onActivityResult. Library changes report back through onRequestResult, which reads
 * mSelectedPosition and mPlaylistPosition, so both must still point at the affected track and
 * playlist.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.albums;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;


import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerProcessLibrary;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerTracksActivity;
import com.lge.media.musicflow.onlineservice.embedded.deezer.Responsable;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerAlbum;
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

public class DeezerAlbumTracksFragment extends DeezerItemFragment<DeezerTrackItem> implements Responsable{

    /**
     * Argument key under which newInstance stores the album that onCreate reads back.
     */
    private static final String KEY_ALBUM = "key_album";
    /**
     * Set in onCreate before makeURL runs; onCreateView and onActivityCreated also read it.
     */
    private DeezerAlbum mAlbum = null;
    /**
     * Holds playable tracks only, in row order, so an index here can be smaller than the row
     * position: with rows 0, 1 and 2 where row 1 is unplayable, the list has two entries and row 2
     * maps to index 1.
     */
    private List<AudioItem> mTrackList = new ArrayList<>();
    /**
     * Index into the favorite playlists chosen for the last add request, where 0 means loved
     * tracks; onRequestResult uses it to name the playlist in its toast.
     */
    private int mPlaylistPosition = 0;

    /**
     * Puts the album into the arguments so that it survives fragment recreation.
     */
    public static DeezerAlbumTracksFragment newInstance(DeezerAlbum album) {
        DeezerAlbumTracksFragment fragment = new DeezerAlbumTracksFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ALBUM, album);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitle(mAlbum.title );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns the chosen index under "playlist_dialog_request", and -1 means
        // nothing was chosen. The add always targets the track at mSelectedPosition, which was set
        // when its overflow menu opened.
        if (requestCode == MultiroomDialogFragment.DEEZER_PLAYLIST_DIALOG_REQUEST_CODE) {
            mPlaylistPosition = data.getIntExtra("playlist_dialog_request", -1);
            if (mPlaylistPosition != -1) {
                // The first playlist is "tracks you love"
                int action = mPlaylistPosition == 0 ? DeezerProcessLibrary.ADD_TO_LOVED_TRACKS : DeezerProcessLibrary.ADD_TRACK_TO_PLAYLIST;
                DeezerProcessLibrary.getInstance(getActivity()).with(this, DeezerFavoriteInfo.getInstance().getPlaylist().get(mPlaylistPosition).getId(), mDataList.get(mSelectedPosition).getId(), action).handle();
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_TRACK:
                EmbeddedBaseFragment.TrackViewHolder viewHolder = (EmbeddedBaseFragment.TrackViewHolder) holder;
                DeezerTrackItem item = mDataList.get(position);
                // Track numbers count from 1 by row position, so position 0 shows 1.
                viewHolder.trackNumber.setText(String.valueOf(position + 1));
                viewHolder.title.setText(item.title);
                viewHolder.artist.setText(item.artist != null ? item.artist.name : "");
                // A zero duration hides the text but keeps its space. Otherwise seconds are turned
                // into milliseconds, so 215 becomes 215000.
                if(mDataList.get(position).duration==0){
                    viewHolder.duration.setVisibility(View.INVISIBLE);
                }
                else {
                    viewHolder.duration.setVisibility(View.VISIBLE);
                    viewHolder.duration.setText(DeviceUtils.formatDuration(mDataList.get(position).duration * 1000L));
                    viewHolder.duration.setContentDescription(DeviceUtils.formatDurationLocalized(getActivity(), mDataList.get(position).duration * 1000L));
                }
                viewHolder.overflowButton.setVisibility(View.VISIBLE);
                // The tag carries the row position, so the click listener knows which track the
                // menu is for.
                viewHolder.overflowButton.setTag(position);
                viewHolder.overflowButton.setFocusable(false);
                viewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedPosition = Integer.parseInt(v.getTag().toString());
                        createPopupWindow(getActivity(), v);
                    }
                });

                // A track counts as playable when it or its alternative is readable; otherwise the
                // row is drawn in one fixed color and its overflow menu is hidden.
                if(item.readable || (item.alternative!=null && item.alternative.readable)){
                    viewHolder.trackNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_number_text));
                    viewHolder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_title_text));
                    viewHolder.artist.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_artist_text));
                    viewHolder.duration.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_duration_text));
                    viewHolder.overflowButton.setContentDescription(getString(R.string.label_option, item.title));
                }
                else{
                    viewHolder.trackNumber.setTextColor(0xff888888);
                    viewHolder.title.setTextColor(0xff888888);
                    viewHolder.artist.setTextColor(0xff888888);
                    viewHolder.duration.setTextColor(0xff888888);
                    viewHolder.overflowButton.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The album must be read before makeURL, which builds the request from its id.
        mAlbum = (DeezerAlbum) getArguments().getSerializable(KEY_ALBUM);

        // Turns on the progress bar only when the request counter is zero, then starts loading the
        // first page.
        if (mProgressBarRequested == 0)
            setProgressBarVisibility(true);
        passURL(makeURL());
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_TRACK;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DeezerTracksActivity) getActivity()).setParallaxHeader(mAlbum);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onComplete(String response) {
        super.onComplete(response);

        // The track page sits under the response's tracks field; when parsing fails, data stays
        // null and is still handed to the reader.
        String data = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            data = jsonObject.getString("tracks");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        dataSearchComplete(new OnlineListDataReader<>(DeezerTrackItem.class, "data").readList(data));
        // Appends the playable tracks built from the whole current data list.
        mTrackList.addAll(getTrackList());
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A response without a next field clears mNextURL.
            mNextURL = jsonObject.getString("next");
        } catch (JSONException e) {
            mNextURL = null;
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        mSelectedPosition = position;

        DeezerTrackItem item = null;

        // Uses the track itself first and falls back to its readable alternative. getTrack stores
        // the alternative's id in mTrackList, so the lookup by item id matches.
        if(mDataList.get(mSelectedPosition).readable){
            item = mDataList.get(mSelectedPosition);
        }
        else if(mDataList.get(mSelectedPosition).alternative!=null && mDataList.get(mSelectedPosition).alternative.readable){
            item = mDataList.get(mSelectedPosition).alternative;
        }

        if(item!=null) {
            // Maps the row to its index in mTrackList, which skips unplayable rows; -1 means there
            // was no match and nothing plays.
            int realPos = getSelectedTrackPosition(item.getId());
            if (realPos!=-1) ((MediaBaseActivity) getActivity()).playTrack(mTrackList, realPos);
        }
        else{
            Toast.makeText(getActivity().getApplicationContext(), R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear search that returns the first entry whose getCpTrackId equals id, or -1.
     */
    public int getSelectedTrackPosition(long id){
        for(int i=0; i<mTrackList.size(); i++){
            if(((com.lge.media.musicflow.library.item.AudioItem) mTrackList.get(i)).getCpTrackId() == id) return i;
        }
        return -1;
    }

    /**
     * Builds the overflow menu for the row in mSelectedPosition, which must be set before this is
     * called.
     */
    public void createPopupWindow(Context context, final View anchor) {
        final PopupMenu popup = new PopupMenu(context, anchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.ab_deezer, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play:
                        ((MediaBaseActivity) getActivity()).playTrack(getTrack(mSelectedPosition));
                        return true;
                    case R.id.play_next:
                        MediaBaseActivity.getMediaPlayService().addNext(getTrack(mSelectedPosition));
                        return true;
                    case R.id.add_to_now_playing_list:
                        MediaBaseActivity.getMediaPlayService().addLast(getTrack(mSelectedPosition));
                        return true;
                    case R.id.add_to_tracks_you_love:
                        // Loved tracks is playlist 0; recording that index lets the success toast
                        // name the right playlist.
                        mPlaylistPosition = 0;
                        DeezerProcessLibrary.getInstance(getActivity()).with(
                                                                        DeezerAlbumTracksFragment.this,
                                                                        DeezerFavoriteInfo.getInstance().getPlaylist().get(0).getId(),
                                                                        mDataList.get(mSelectedPosition).getId(),
                                                                        DeezerProcessLibrary.ADD_TO_LOVED_TRACKS).handle();
                        return true;
                    case R.id.add_to_playlist:
                        DeezerPlaylistsDialog dialog = DeezerPlaylistsDialog.newInstance();
                        // The dialog's choice comes back to onActivityResult under this request
                        // code.
                        dialog.setTargetFragment(DeezerAlbumTracksFragment.this, MultiroomDialogFragment.DEEZER_PLAYLIST_DIALOG_REQUEST_CODE);
                        dialog.show(getActivity().getSupportFragmentManager(), "playlist_dialog");
                        return true;
                    case R.id.artist_page:
                        startTracksActivity(anchor, mDataList.get(mSelectedPosition).artist, true);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Hides the loved-tracks entry when the favorite info finds this track in the library and
        // its selected entry is marked as tracks you love.
        if(mFavoriteInfo.checkLibrary(mDataList.get(mSelectedPosition).getId())){
            if(mFavoriteInfo.getFavoriteArrayList().get(mFavoriteInfo.getSelectedPosition()).getIsTracksYouLove()){
                popup.getMenu().findItem(R.id.add_to_tracks_you_love).setVisible(false);
            }
        }

        // Remove, favorite and album-page actions are hidden on an album's own track list.
        popup.getMenu().findItem(R.id.add_to_favorite).setVisible(false);
        popup.getMenu().findItem(R.id.remove_from_favorite).setVisible(false);
        popup.getMenu().findItem(R.id.remove_from_tracks_you_love).setVisible(false);
        popup.getMenu().findItem(R.id.remove_from_playlist).setVisible(false);
        popup.getMenu().findItem(R.id.album_page).setVisible(false);

        // In radio mode the play and queue actions are hidden, leaving only the library actions
        // and the artist page.
        if(PlaybackService2.isRadioMode()){
            popup.getMenu().findItem(R.id.play).setVisible(false);
            popup.getMenu().findItem(R.id.play_next).setVisible(false);
            popup.getMenu().findItem(R.id.add_to_now_playing_list).setVisible(false);
        }

        popup.show();
    }

    /**
     * Builds a new list of playable tracks in row order, skipping rows where neither the track nor
     * its alternative is readable.
     */
    public List<AudioItem> getTrackList() {
        List<AudioItem> trackList = new ArrayList<>();

        for (int i = 0; i < mDataList.size(); i++) {
            DeezerTrackItem item = mDataList.get(i);
            if(item.readable || (item.alternative!=null && item.alternative.readable)) trackList.add(getTrack(i));
        }

        return trackList;
    }

    public AudioItem getTrack(int position) {
        DeezerTrackItem deezerTrackItem = mDataList.get(position);
        // Unreadable tracks are played through their alternative version, if any
        if(!deezerTrackItem.readable && deezerTrackItem.alternative!=null) deezerTrackItem = deezerTrackItem.alternative;

        // Every track uses the album cover as its art, with an empty URI when there is none;
        // duration goes from seconds to milliseconds.
        String uri = mAlbum != null ? mAlbum.getThumbnailUrl() : null;
        return new com.lge.media.musicflow.library.item.AudioItem(deezerTrackItem.title, "", Uri.parse(uri != null ? uri : ""), deezerTrackItem.artist != null ? deezerTrackItem.artist.name : "", deezerTrackItem.duration * 1000L, Uri.parse(makeTrackURL(position)), deezerTrackItem.getId());
    }

    public String makeURL() {
        return UrlBuilder.fromString("http://api.deezer.com").withPath("/album/" + mAlbum.getId()).addParameter("nb_items", String.valueOf(50)).toString();
    }

    public String makeTrackURL(int position){
        DeezerTrackItem deezerTrackItem = mDataList.get(position);

        if(!deezerTrackItem.readable && deezerTrackItem.alternative!=null) deezerTrackItem = deezerTrackItem.alternative;

        // Builds the streaming URL from the current access token and the id of the track or its
        // alternative, the same choice getTrack makes.
        return UrlBuilder.fromString("https://api.deezer.com/streaming_url.php").addParameter("access_token", getAccessToken()).addParameter("track_id", String.valueOf(deezerTrackItem.getId())).toString();

    }

    @Override
    public void onRequestResult(boolean isSuccess) {
        // Only success gives feedback. The toast is posted to the main looper so that it shows on
        // the UI thread, whichever thread delivers the result.
        if(isSuccess) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Names the track at mSelectedPosition and the playlist at mPlaylistPosition,
                    // so neither may change between the request and this callback.
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.added_to_playlist_successfully, mDataList.get(mSelectedPosition).title, DeezerFavoriteInfo.getInstance().getPlaylist().get(mPlaylistPosition).title), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }
}
