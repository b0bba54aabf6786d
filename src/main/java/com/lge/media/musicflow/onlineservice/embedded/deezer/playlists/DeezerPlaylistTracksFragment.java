/*
 * Shows the tracks of one Deezer playlist in a list, and lets the user play them or change the
 * user's library from a menu on each row. onCreate reads the playlist from the arguments and
 * passes a batch URL for its tracks. onComplete unwraps the batched first response, parses the
 * track items, appends them to mDataList, rebuilds mTrackList (the queue of playable AudioItems)
 * and keeps the "next" page URL. Taps on a row map that row to its index in mTrackList, because
 * unplayable rows are left out of that list. Library actions record mLibraryAction and
 * mSelectedPosition before calling DeezerProcessLibrary, and onRequestResult reads both back to
 * choose the toast and, for removals, to drop the row.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.playlists;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerProcessLibrary;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerTracksActivity;
import com.lge.media.musicflow.onlineservice.embedded.deezer.Responsable;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerPlaylist;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerTrackItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.mikael.urlbuilder.UrlBuilder;

public class DeezerPlaylistTracksFragment
        extends DeezerItemFragment<DeezerTrackItem> implements Responsable {
    /**
     * Playlist being shown. It is set in onCreate from the arguments, so onCreateView,
     * onActivityCreated and the popup menu all depend on onCreate having run first.
     */
    private DeezerPlaylist mPlaylist;
    /**
     * Bundle key under which newInstance stores the playlist and onCreate reads it back.
     */
    private static final String KEY_PLAYLIST;
    /**
     * Playable tracks only, in list order, rebuilt from mDataList after each loaded page. Its
     * indices differ from adapter positions as soon as any row is unplayable.
     */
    private List<AudioItem> mTrackList;
    /**
     * Last library action started here. onRequestResult switches on it, so it must be assigned
     * before handle() is called.
     */
    private int mLibraryAction;
    /**
     * Index, in the favorite playlists list, of the target of the last add. The success toast uses
     * it for the playlist name, and 0 is the loved tracks list.
     */
    private int mPlaylistPosition;

    static
    {
        KEY_PLAYLIST = "key_playlist";
    }

    public DeezerPlaylistTracksFragment()
    {
        mPlaylist = null;
        mTrackList = new ArrayList();
        mLibraryAction = 0;
        mPlaylistPosition = 0;
    }

    /**
     * Builds one entry of a batch request: a GET on the playlist's tracks path, so playlist id 123
     * gives "playlist/123/tracks". If a JSONException occurs, the partly filled object is still
     * returned.
     */
    private JSONObject getRequest()
    {
        JSONObject request = new JSONObject();
        try
        {
            request.put("request_method", "get");
            request.put("relative_url", "playlist/" + this.mPlaylist.getId() + "/tracks");
            JSONObject paging = new JSONObject();
            paging.put("index", 0);
            paging.put("nb_items", 200);
            return request;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Stores the playlist in the arguments bundle so that it is restored when the fragment is
     * re-created. onCreate reads it back under KEY_PLAYLIST.
     */
    public static DeezerPlaylistTracksFragment newInstance(DeezerPlaylist playlist)
    {
        DeezerPlaylistTracksFragment fragment = new DeezerPlaylistTracksFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_PLAYLIST, playlist);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows the options menu for the row at mSelectedPosition, which the overflow click listener
     * sets just before calling this. After the click listener is set, items are hidden according
     * to the kind of playlist and to radio mode.
     */
    public void createPopupWindow(Context context, View view)
    {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.ab_deezer, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    default:
                        return false;
                    // Plays only the selected track, built by getTrack, rather than the whole
                    // list.
                    case R.id.play:
                        ((MediaBaseActivity) DeezerPlaylistTracksFragment.this.getActivity()).playTrack(DeezerPlaylistTracksFragment.this.getTrack(DeezerPlaylistTracksFragment.this.mSelectedPosition));
                        return true;
                    case R.id.play_next:
                        MediaBaseActivity.getMediaPlayService().addNext(DeezerPlaylistTracksFragment.this.getTrack(DeezerPlaylistTracksFragment.this.mSelectedPosition));
                        return true;
                    case R.id.add_to_now_playing_list:
                        MediaBaseActivity.getMediaPlayService().addLast(DeezerPlaylistTracksFragment.this.getTrack(DeezerPlaylistTracksFragment.this.mSelectedPosition));
                        return true;
                    // The dialog reports the chosen playlist back through onActivityResult with
                    // this request code, and the add starts there.
                    case R.id.add_to_playlist:
                        DeezerPlaylistsDialog dialog = DeezerPlaylistsDialog.newInstance();
                        dialog.setTargetFragment(DeezerPlaylistTracksFragment.this, MultiroomDialogFragment.DEEZER_PLAYLIST_DIALOG_REQUEST_CODE);
                        dialog.show(DeezerPlaylistTracksFragment.this.getActivity().getSupportFragmentManager(), "playlist_dialog");
                        return true;
                    // Each library case sets mLibraryAction before handle(), because
                    // onRequestResult uses it to choose the message and to decide whether to drop
                    // the row.
                    case R.id.remove_from_playlist:
                        DeezerPlaylistTracksFragment.this.mLibraryAction = DeezerProcessLibrary.REMOVE_TRACK_FROM_PLAYLIST;
                        DeezerProcessLibrary.getInstance(DeezerPlaylistTracksFragment.this.getActivity()).with(DeezerPlaylistTracksFragment.this, DeezerPlaylistTracksFragment.this.mPlaylist.getId(), DeezerPlaylistTracksFragment.this.mDataList.get(DeezerPlaylistTracksFragment.this.mSelectedPosition).getId(), DeezerPlaylistTracksFragment.this.mLibraryAction).handle();
                        return true;
                    case R.id.add_to_tracks_you_love:
                        DeezerPlaylistTracksFragment.this.mLibraryAction = DeezerProcessLibrary.ADD_TO_LOVED_TRACKS;
                        DeezerPlaylistTracksFragment.this.mPlaylistPosition = 0;
                        // Adding to loved tracks targets entry 0 of the favorite playlists.
                        // mPlaylistPosition is reset to 0 so that the success toast names that
                        // list.
                        DeezerProcessLibrary.getInstance(DeezerPlaylistTracksFragment.this.getActivity()).with(DeezerPlaylistTracksFragment.this, DeezerFavoriteInfo.getInstance().getPlaylist().get(0).getId(), DeezerPlaylistTracksFragment.this.mDataList.get(DeezerPlaylistTracksFragment.this.mSelectedPosition).getId(), DeezerPlaylistTracksFragment.this.mLibraryAction).handle();
                        return true;
                    case R.id.remove_from_tracks_you_love:
                        DeezerPlaylistTracksFragment.this.mLibraryAction = DeezerProcessLibrary.REMOVE_FROM_LOVED_TRACKS;
                        // This item stays visible only when the shown playlist is the loved tracks
                        // list, so the playlist's own id is the target.
                        DeezerProcessLibrary.getInstance(DeezerPlaylistTracksFragment.this.getActivity()).with(DeezerPlaylistTracksFragment.this, DeezerPlaylistTracksFragment.this.mPlaylist.getId(), DeezerPlaylistTracksFragment.this.mDataList.get(DeezerPlaylistTracksFragment.this.mSelectedPosition).getId(), DeezerPlaylistTracksFragment.this.mLibraryAction).handle();
                        return true;
                    case R.id.album_page:
                        // Opens the tracks screen for the selected row's album; the artist case
                        // below does the same with the row's artist.
                        DeezerPlaylistTracksFragment.this.startTracksActivity(view, DeezerPlaylistTracksFragment.this.mDataList.get(DeezerPlaylistTracksFragment.this.mSelectedPosition).album, true);
                        return true;
                    case R.id.artist_page:
                        DeezerPlaylistTracksFragment.this.startTracksActivity(view, DeezerPlaylistTracksFragment.this.mDataList.get(DeezerPlaylistTracksFragment.this.mSelectedPosition).artist, true);
                        return true;
                }
            }
        });
        // The loved tracks playlist hides add-to-loved, the favorite items and
        // remove-from-playlist. Any other playlist hides the favorite items and remove-from-loved.
        if (mPlaylist.getIsLovedTrack())
        {
            popupMenu.getMenu().findItem(R.id.add_to_tracks_you_love).setVisible(false);
            popupMenu.getMenu().findItem(R.id.add_to_favorite).setVisible(false);
            popupMenu.getMenu().findItem(R.id.remove_from_favorite).setVisible(false);
            popupMenu.getMenu().findItem(R.id.remove_from_playlist).setVisible(false);
        }
        else
        {
            // Add-to-loved is also hidden when mFavoriteInfo's library check finds this track and
            // the favorite entry at its selected position is flagged as tracks you love.
            if ((mFavoriteInfo.checkLibrary(mDataList.get(mSelectedPosition).getId())) && (mFavoriteInfo.getFavoriteArrayList().get(mFavoriteInfo.getSelectedPosition()).getIsTracksYouLove()))
                popupMenu.getMenu().findItem(R.id.add_to_tracks_you_love).setVisible(false);
            popupMenu.getMenu().findItem(R.id.add_to_favorite).setVisible(false);
            popupMenu.getMenu().findItem(R.id.remove_from_favorite).setVisible(false);
            popupMenu.getMenu().findItem(R.id.remove_from_tracks_you_love).setVisible(false);
        }
        // In radio mode the three queue actions are hidden, and only library and navigation items
        // remain.
        if (PlaybackService2.isRadioMode())
        {
            popupMenu.getMenu().findItem(R.id.play).setVisible(false);
            popupMenu.getMenu().findItem(R.id.play_next).setVisible(false);
            popupMenu.getMenu().findItem(R.id.add_to_now_playing_list).setVisible(false);
        }
        popupMenu.show();
    }

    /**
     * Appends one parsed page to mDataList. The adapter refresh and the empty view update are
     * posted to the main looper, so they run on the UI thread whatever thread delivered the
     * response.
     */
    protected void dataSearchComplete(List<DeezerTrackItem> list)
    {
        this.mDataList.addAll(list);
        setProgressBarVisibility(false);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                DeezerPlaylistTracksFragment.this.mRecyclerAdapter.notifyDataSetChanged();
                DeezerPlaylistTracksFragment.this.setEmptyView();
            }
        });
    }

    /**
     * Every row is a track; VIEW_TYPE_TRACK must match the case handled in onBindViewHolder.
     */
    public int getItemViewType(int position)
    {
        return VIEW_TYPE_TRACK;
    }

    /**
     * Searches mTrackList linearly for the entry whose getCpTrackId equals trackId, and returns -1
     * when none matches. For example, if row 0 is unplayable, row 1's track sits at index 0.
     */
    public int getSelectedTrackPosition(long trackId)
    {
        for (int i = 0; i < this.mTrackList.size(); i++)
        {
            // The cast holds because getTrack, the only source of mTrackList entries, builds this
            // AudioItem type.
            if (((com.lge.media.musicflow.library.item.AudioItem) this.mTrackList.get(i)).getCpTrackId() != trackId)
                continue;
            return i;
        }
        return -1;
    }

    /**
     * Converts a row into an AudioItem. An unreadable row that has an alternative uses the
     * alternative's metadata and id.
     */
    public AudioItem getTrack(int position)
    {
        DeezerTrackItem trackItem = this.mDataList.get(position);
        if ((!trackItem.readable) && (trackItem.alternative != null))
            trackItem = trackItem.alternative;
        String thumbnailUrl;
        // If the album is missing, the thumbnail becomes an empty Uri; if the artist is missing,
        // the artist name is an empty string.
        if (trackItem.album != null)
        {
            thumbnailUrl = trackItem.album.getThumbnailUrl();
        }
        else
        {
            thumbnailUrl = null;
        }
        String artistName;
        if (trackItem.artist != null)
        {
            artistName = trackItem.artist.name;
        }
        else
        {
            artistName = "";
        }
        // Duration is multiplied by 1000, so 215 becomes 215000. The stream Uri comes from
        // makeTrackURL, which makes the same alternative substitution, so metadata and stream
        // refer to the same track.
        return new com.lge.media.musicflow.library.item.AudioItem(trackItem.title, "", Uri.parse(thumbnailUrl == null ? "" : thumbnailUrl), artistName, 1000L * trackItem.duration, Uri.parse(makeTrackURL(position)), trackItem.getId());
    }

    /**
     * Builds the playable queue. A row is skipped only when neither the row nor its alternative is
     * readable, and a row with a readable alternative contributes that alternative.
     */
    public List<AudioItem> getTrackList()
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < this.mDataList.size(); ++i)
        {
            DeezerTrackItem trackItem = this.mDataList.get(i);
            if ((!trackItem.readable) && ((trackItem.alternative == null) || (!trackItem.alternative.readable)))
                continue;
            list.add(getTrack(i));
        }
        return list;
    }

    /**
     * Builds the streaming URL from the access token and the track id, so id 42 ends with
     * "track_id=42". It uses the same alternative substitution as getTrack.
     */
    public String makeTrackURL(int position)
    {
        DeezerTrackItem trackItem = this.mDataList.get(position);
        if ((!trackItem.readable) && (trackItem.alternative != null))
            trackItem = trackItem.alternative;
        return UrlBuilder.fromString("https://api.deezer.com/streaming_url.php").addParameter("access_token", getAccessToken()).addParameter("track_id", String.valueOf(trackItem.getId())).toString();
    }

    /**
     * Wraps the single tracks request in a JSON array, and makeBatchURL turns it into the
     * first-page URL. Because of this, onComplete unwraps batch_result for that page.
     */
    public String makeURL()
    {
        JSONArray requests = new JSONArray();
        requests.put(getRequest());
        return makeBatchURL(requests);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The title can be set here because onCreate, which assigns mPlaylist, has already run.
        setActionBarTitle(this.mPlaylist.title);
    }

    /**
     * Receives the playlist dialog's result through the target fragment. An extra of -1 means no
     * choice was made. Any other index selects a favorite playlist, and the add runs on the row at
     * mSelectedPosition, which is still set from when the menu was opened.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MultiroomDialogFragment.DEEZER_PLAYLIST_DIALOG_REQUEST_CODE)
        {
            this.mPlaylistPosition = data.getIntExtra("playlist_dialog_request", -1);
            if (this.mPlaylistPosition != -1)
            {
                // The first entry of the dialog is the "tracks you love" list
                if (this.mPlaylistPosition == 0)
                    this.mLibraryAction = DeezerProcessLibrary.ADD_TO_LOVED_TRACKS;
                else
                    this.mLibraryAction = DeezerProcessLibrary.ADD_TRACK_TO_PLAYLIST;
                // The chosen index remains in mPlaylistPosition so that the success toast names
                // the same playlist.
                DeezerProcessLibrary.getInstance(getActivity()).with(this, DeezerFavoriteInfo.getInstance().getPlaylist().get(this.mPlaylistPosition).getId(), this.mDataList.get(this.mSelectedPosition).getId(), this.mLibraryAction).handle();
            }
        }
    }

    /**
     * Binds one track row. Only VIEW_TYPE_TRACK is handled, which is the only type getItemViewType
     * returns.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        switch (holder.getItemViewType())
        {
            default:
                return;
            case VIEW_TYPE_TRACK:
                EmbeddedBaseFragment.TrackViewHolder trackHolder = (EmbeddedBaseFragment.TrackViewHolder) holder;
                DeezerTrackItem trackItem = this.mDataList.get(position);
                // Shows 1-based numbers, so position 0 displays "1".
                trackHolder.trackNumber.setText(String.valueOf(position + 1));
                trackHolder.title.setText(trackItem.title);
                trackHolder.artist.setText(trackItem.artist != null ? trackItem.artist.name : "");
                trackHolder.duration.setVisibility(View.GONE);
                trackHolder.overflowButton.setVisibility(View.VISIBLE);
                // The position is stored in the tag so the click listener reads it at click time
                // and sets mSelectedPosition before the menu is built.
                trackHolder.overflowButton.setTag(Integer.valueOf(position));
                trackHolder.overflowButton.setFocusable(false);
                trackHolder.overflowButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        DeezerPlaylistTracksFragment.this.mSelectedPosition = Integer.parseInt(view.getTag().toString());
                        DeezerPlaylistTracksFragment.this.createPopupWindow(DeezerPlaylistTracksFragment.this.getActivity(), view);
                    }
                });
                // Uses the same playability rule as getTrackList, so the rows greyed out below are
                // exactly those missing from mTrackList.
                if ((trackItem.readable) || ((trackItem.alternative != null) && (trackItem.alternative.readable)))
                {
                    trackHolder.trackNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_number_text));
                    trackHolder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_title_text));
                    trackHolder.artist.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_artist_text));
                    trackHolder.duration.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_duration_text));
                    // Gives the overflow button a description that includes the track title, so
                    // each row's button can be told apart.
                    trackHolder.overflowButton.setContentDescription(getString(R.string.label_option, new Object[]{trackItem.title}));
                    return;
                }
                // Tracks that cannot be played are greyed out and get no options
                trackHolder.trackNumber.setTextColor(Color.GRAY);
                trackHolder.title.setTextColor(Color.GRAY);
                trackHolder.artist.setTextColor(Color.GRAY);
                trackHolder.duration.setTextColor(Color.GRAY);
                trackHolder.overflowButton.setVisibility(View.INVISIBLE);
                return;
        }
    }

    /**
     * Handles each page response: unwraps the batch for the first page, parses the tracks, updates
     * both lists and stores the next page URL.
     */
    public void onComplete(String response)
    {
        super.onComplete(response);

        // The first page arrives wrapped in a batch response
        if (this.mNextURL == null)
        {
            try
            {
                // If parsing fails, the exception is printed and the raw response is read as it
                // is.
                JSONArray batchResults = new JSONObject(response).getJSONArray("batch_result");
                if (batchResults != null)
                    response = batchResults.getJSONObject(0).toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Parses the "data" array of the response into DeezerTrackItem objects.
        OnlineListDataReader dataReader = new OnlineListDataReader(DeezerTrackItem.class, "data");
        List trackItems = dataReader.readList(response);
        dataSearchComplete(trackItems);
        // mTrackList is rebuilt from the whole of mDataList, so after each page it covers every
        // page loaded so far.
        this.mTrackList.clear();
        this.mTrackList.addAll(getTrackList());
        try
        {
            // getString throws when the response has no "next" key, which leaves mNextURL null
            // after the last page.
            this.mNextURL = new JSONObject(response).getString("next");
            return;
        }
        catch (Exception e)
        {
            this.mNextURL = null;
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments must hold the playlist, so the fragment is expected to be created through
        // newInstance.
        this.mPlaylist = ((DeezerPlaylist) getArguments().getSerializable(KEY_PLAYLIST));
        // The progress bar is shown only when mProgressBarRequested is 0.
        if (this.mProgressBarRequested == 0)
            setProgressBarVisibility(true);
        // Starts loading with the batch URL from makeURL, whose response onComplete expects in
        // batch form while mNextURL is still null.
        passURL(makeURL());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((DeezerTracksActivity) getActivity()).setParallaxHeader(this.mPlaylist);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * On a tap, the row or its readable alternative is looked up by id in mTrackList, and the
     * whole list plays from that index. If nothing is playable, a not-available toast is shown.
     */
    public void onItemClick(View view, int position, long id)
    {
        DeezerTrackItem trackItem = null;
        this.mSelectedPosition = position;
        if (this.mDataList.get(this.mSelectedPosition).readable)
            trackItem = this.mDataList.get(this.mSelectedPosition);
        else if ((this.mDataList.get(this.mSelectedPosition).alternative != null) && (this.mDataList.get(this.mSelectedPosition).alternative.readable))
            trackItem = this.mDataList.get(this.mSelectedPosition).alternative;
        if (trackItem != null)
        {
            position = getSelectedTrackPosition(trackItem.getId());
            // If the track is missing from mTrackList, the tap is ignored without any message.
            if (position == -1)
                return;
            ((MediaBaseActivity) getActivity()).playTrack(this.mTrackList, position);
            return;
        }
        Toast.makeText(getActivity().getApplicationContext(), R.string.not_available, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs only on success; on failure nothing is shown. The work is posted to the main looper
     * because it shows toasts and refreshes the adapter.
     */
    public void onRequestResult(boolean success)
    {
        if (success)
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    switch (DeezerPlaylistTracksFragment.this.mLibraryAction)
                    {
                        default:
                            return;
                        case DeezerProcessLibrary.ADD_TRACK_TO_PLAYLIST:
                        case DeezerProcessLibrary.ADD_TO_LOVED_TRACKS:
                            // The add message names the track and the favorite playlist at
                            // mPlaylistPosition.
                            Toast.makeText(DeezerPlaylistTracksFragment.this.getActivity().getApplicationContext(), DeezerPlaylistTracksFragment.this.getString(R.string.added_to_playlist_successfully, new Object[]{DeezerPlaylistTracksFragment.this.mDataList.get(DeezerPlaylistTracksFragment.this.mSelectedPosition).title, DeezerFavoriteInfo.getInstance().getPlaylist().get(DeezerPlaylistTracksFragment.this.mPlaylistPosition).title}), Toast.LENGTH_SHORT).show();
                            return;
                        case DeezerProcessLibrary.REMOVE_TRACK_FROM_PLAYLIST:
                        case DeezerProcessLibrary.REMOVE_FROM_LOVED_TRACKS:
                            Toast.makeText(DeezerPlaylistTracksFragment.this.getActivity().getApplicationContext(), DeezerPlaylistTracksFragment.this.getString(R.string.removed_from_playlist_successfully, new Object[]{DeezerPlaylistTracksFragment.this.mDataList.get(DeezerPlaylistTracksFragment.this.mSelectedPosition).title, DeezerPlaylistTracksFragment.this.mPlaylist.title}), Toast.LENGTH_SHORT).show();
                            // For a removal, the id to match is the alternative's id when the row
                            // is unreadable and has an alternative, the same id that getTrack put
                            // into mTrackList.
                            DeezerTrackItem removedItem = DeezerPlaylistTracksFragment.this.mDataList.get(DeezerPlaylistTracksFragment.this.mSelectedPosition);
                            if ((!removedItem.readable) && (removedItem.alternative != null))
                                removedItem = removedItem.alternative;
                            // Every matching entry is removed from mTrackList through the
                            // iterator, which permits removal while looping. Only the single row
                            // at mSelectedPosition is then removed from mDataList, and the adapter
                            // is refreshed.
                            Iterator iterator = DeezerPlaylistTracksFragment.this.mTrackList.iterator();
                            while (iterator.hasNext())
                            {
                                com.lge.media.musicflow.library.item.AudioItem track = (com.lge.media.musicflow.library.item.AudioItem) iterator.next();
                                if (removedItem.getId() != track.getCpTrackId())
                                    continue;
                                iterator.remove();
                            }
                            DeezerPlaylistTracksFragment.this.mDataList.remove(DeezerPlaylistTracksFragment.this.mSelectedPosition);
                            DeezerPlaylistTracksFragment.this.mRecyclerAdapter.notifyDataSetChanged();
                            return;
                    }
                }
            });
    }
}
