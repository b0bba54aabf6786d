/*
 * Shows a list of Deezer albums loaded from a URL passed in the fragment arguments, and lets the
 * user open an album's tracks or its artist page, or add it to or remove it from favorites.
 * onCreate reads the source mode and URL and hands the URL to passURL, and onComplete turns each
 * JSON response into albums and keeps the next-page URL. Tapping a row's overflow button stores
 * that row's index in mSelectedPosition, which the popup, its menu handlers and onRequestResult
 * all read, so it has to be set before the popup opens. The chosen favorite action is kept in
 * mLibraryAction so the result callback knows which message to show.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.albums;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerProcessLibrary;
import com.lge.media.musicflow.onlineservice.embedded.deezer.Responsable;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerAlbum;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DeezerAlbumsFragment extends DeezerItemFragment<DeezerAlbum> implements Responsable {

    /**
     * Stores the URL under the same "url" key that KEY_URL names, so onCreate can read it back.
     * fromWhere is expected to be one of the FROM_ constants.
     */
    public static DeezerAlbumsFragment newInstance(String url, int fromWhere) {
        DeezerAlbumsFragment frag = new DeezerAlbumsFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt(KEY_FROM_WHERE, fromWhere);

        frag.setArguments(args);
        return frag;
    }

    private static final String KEY_FROM_WHERE = "from_where";
    private static final String KEY_URL = "url";

    /**
     * Source modes. FROM_CHART changes how responses are parsed, and FROM_MY_ALBUM changes row
     * greying and removal after unfavoriting. The other two modes get no special handling here.
     */
    public static final int FROM_NORMAL = 0;
    public static final int FROM_SEARCH = 1;
    public static final int FROM_MY_ALBUM = 2;
    public static final int FROM_CHART = 3;

    private int mFromWhere = FROM_NORMAL;
    /**
     * Last favorite action requested from the popup, 0 until one is chosen. It stays set so the
     * asynchronous result can be matched to it.
     */
    private int mLibraryAction = 0;

    public void createPopupWindow(Context context, final View view) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.ab_deezer, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.add_to_favorite:
                        mLibraryAction = DeezerProcessLibrary.ADD_FAVORITE_ALBUM;
                        // The album id of the selected row is sent together with 0L and the action
                        // code, and this fragment receives the outcome through onRequestResult.
                        DeezerProcessLibrary.getInstance(getActivity()).with(DeezerAlbumsFragment.this,
                                0L, mDataList.get(mSelectedPosition).getId(), mLibraryAction).handle();
                        return true;
                    case R.id.artist_page:
                        startTracksActivity(view, mDataList.get(mSelectedPosition).artist, true);
                        return true;
                    case R.id.remove_from_favorite:
                        mLibraryAction = DeezerProcessLibrary.REMOVE_FAVORITE_ALBUM;
                        DeezerProcessLibrary.getInstance(getActivity()).with(DeezerAlbumsFragment.this,
                                0L, mDataList.get(mSelectedPosition).getId(), mLibraryAction).handle();
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Only one of add and remove stays visible. Remove shows only when the album is found in
        // the library and the favorite entry at the favorite info's selected position is marked as
        // a favorite album. Otherwise add shows.
        if (mFavoriteInfo.checkLibrary(mDataList.get(mSelectedPosition).getId()) && mFavoriteInfo.getFavoriteArrayList().get(mFavoriteInfo.getSelectedPosition()).getIsFavoriteAlbum()) {
            popup.getMenu().findItem(R.id.add_to_favorite).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.remove_from_favorite).setVisible(false);
        }
        // The entries hidden here leave only the favorite actions and the artist page visible in
        // this list.
        popup.getMenu().findItem(R.id.play).setVisible(false);
        popup.getMenu().findItem(R.id.play_next).setVisible(false);
        popup.getMenu().findItem(R.id.add_to_now_playing_list).setVisible(false);
        popup.getMenu().findItem(R.id.add_to_tracks_you_love).setVisible(false);
        popup.getMenu().findItem(R.id.remove_from_tracks_you_love).setVisible(false);
        popup.getMenu().findItem(R.id.add_to_playlist).setVisible(false);
        popup.getMenu().findItem(R.id.remove_from_playlist).setVisible(false);
        popup.getMenu().findItem(R.id.album_page).setVisible(false);
        popup.show();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only item rows are filled in, and other view types are left as they are.
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            itemHolder.subtitle.setVisibility(View.GONE);
            itemHolder.duration.setVisibility(View.GONE);

            itemHolder.title.setText(mDataList.get(position).title);
            itemHolder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.track_title_text));
            itemHolder.cover.setVisibility(View.VISIBLE);
            loadCoverArt(getActivity(), itemHolder.cover, mDataList.get(position).getThumbnailUrl());
            itemHolder.overflowButton.setVisibility(View.VISIBLE);
            itemHolder.overflowButton.setContentDescription(getString(R.string.label_option,
                    mDataList.get(position).title));
            // The click handler reads the row index back from this tag, for example tag 3 gives
            // mSelectedPosition 3, before building the popup.
            itemHolder.overflowButton.setTag(position);
            itemHolder.overflowButton.setFocusable(false);
            itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedPosition = Integer.parseInt(view.getTag().toString());
                    createPopupWindow(getActivity(), view);
                }
            });
            // In my-albums mode, an album that is unavailable and has no alternative is greyed out
            // and loses its overflow menu. The else branch restores normal colors because recycled
            // holders may still carry grey from an earlier row.
            if (mFromWhere == FROM_MY_ALBUM) {
                if (mDataList.get(position).available || mDataList.get(position).alternative != null) {
                    itemHolder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_title_text));
                    itemHolder.subtitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_artist_text));
                } else {
                    itemHolder.title.setTextColor(Color.GRAY);
                    itemHolder.subtitle.setTextColor(Color.GRAY);
                    itemHolder.overflowButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onComplete(String response) {

        super.onComplete(response);
        // Chart responses nest the album list under "albums". Unwrapping it lets the shared
        // parsing below treat chart data like the other modes. If parsing fails, the response is
        // left unchanged.
        if (mFromWhere == FROM_CHART) {
            try {
                JSONObject chartData = new JSONObject(response);
                response = chartData.getString("albums");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The albums are read from the array under "data" in the (possibly unwrapped) response.
        OnlineListDataReader<DeezerAlbum> listReader = new OnlineListDataReader<DeezerAlbum>(DeezerAlbum.class, "data");
        dataSearchComplete(listReader.readList(response));

        // getString throws when "next" is absent, as on the last page, or when the text is not
        // valid JSON. In both cases mNextURL becomes null.
        try {
            JSONObject resultJSONObject = new JSONObject(response);
            mNextURL = resultJSONObject.getString("next");
        } catch (JSONException e) {
            mNextURL = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromWhere = getArguments().getInt(KEY_FROM_WHERE);
        // The progress bar is turned on only when mProgressBarRequested is 0.
        if (mProgressBarRequested == 0) {
            setProgressBarVisibility(true);
        }
        passURL(getArguments().getString(KEY_URL));
    }

    @Override
    public void onItemClick(View view, int position, long itemId) {
        // Uses the same availability test as binding, so a greyed row shows a toast instead of
        // opening its tracks.
        if (mFromWhere == FROM_MY_ALBUM && !mDataList.get(position).available && mDataList.get(position).alternative == null) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        startTracksActivity(view, mDataList.get(position), false);
    }

    @Override
    public void onRequestResult(boolean result) {
        // A failed request shows nothing and leaves the list as it is.
        if (result) {
            // The work is posted to the main looper so that the toasts and adapter changes run on
            // the UI thread, whichever thread delivers the result.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    switch (mLibraryAction) {
                        case DeezerProcessLibrary.ADD_FAVORITE_ALBUM:
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.added_to_album_successfully, mDataList.get(mSelectedPosition).title), Toast.LENGTH_SHORT).show();
                            break;
                        case DeezerProcessLibrary.REMOVE_FAVORITE_ALBUM:
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.remove_from_album_successfully, mDataList.get(mSelectedPosition).title), Toast.LENGTH_SHORT).show();
                            // Only the my-albums list drops the unfavorited row. The whole adapter
                            // is refreshed because the removal shifts the index of every later
                            // row.
                            if (mFromWhere == FROM_MY_ALBUM) {
                                mDataList.remove(mSelectedPosition);
                                mRecyclerAdapter.notifyDataSetChanged();
                            }
                            break;
                    }
                }
            });
        }
    }
}
