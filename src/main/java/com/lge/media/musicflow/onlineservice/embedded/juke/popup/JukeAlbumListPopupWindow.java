/*
 * Extends the album popup menu so that, for albums not opened from the My Music album list, it
 * checks whether every track of the album is already a user favorite. If so, it swaps the add
 * entry for the remove entry. It finds the favorites URL among the album's links and fetches
 * favorite tracks page by page through the favorite process. On the last page it compares the
 * collected count with the album's track count. An auth error triggers one token refresh, after
 * which the fetch resumes at the current page. This object is registered as the listener for both
 * processes, so onComplete handles token results as well as data pages.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.popup;

import android.text.TextUtils;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.Requestable;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeAlbum;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;

import java.util.ArrayList;
import java.util.List;

public class JukeAlbumListPopupWindow extends JukePopupWindow implements Requestable {

    /**
     * Collects favorite tracks across all pages. A retry after a token refresh resumes at
     * mCurPageIndex, so pages already read are not added again.
     */
    private List<JukeTrack> mFavAlbumTracks = new ArrayList<>();
    private boolean isLastPage = true;
    private int mCurPageIndex = 0;
    private JukeAlbum mAlbum;
    /**
     * Set on the first auth error so that at most one refresh is attempted per popup. Later auth
     * errors are ignored rather than looping.
     */
    private boolean mTokenRefreshed;

    public JukeAlbumListPopupWindow(EmbeddedBaseFragment fragment, View v, int type, JukeAlbum album) {
        super(fragment, v, type, album.getLinks());
        mAlbum = album;
        // The request starts during construction, so its result may arrive before or after
        // createPopupWindow has run.
        if (mPopupType != TYPE_BY_MY_MUSIC_ALBUM_LIST) {
            requestFavoriteAlbumTracks();
        }
    }

    /**
     * If no link has the rel "user:favorite-album", nothing is requested and the menu keeps its
     * default entries.
     */
    private void requestFavoriteAlbumTracks() {
        String favoriteAlbumsUrl = "";
        for (JukeLink link : mLinks) {
            if ("user:favorite-album".equals(link.getRel())) {
                favoriteAlbumsUrl = link.getHref();
                break;
            }
        }

        if (TextUtils.isEmpty(favoriteAlbumsUrl)) {
            return;
        }

        mFavoriteProcess.registerListener(this);
        mFavoriteProcess.requestFavoriteAlbumTracks(favoriteAlbumsUrl, mCurPageIndex);
    }

    @Override
    public void onComplete(String result) {
        // Only the first auth error starts a refresh. A success result from the token process
        // restarts the page request, and any failure result simply stops.
        if ("AUTH_ERROR".equals(result)) {
            if (!mTokenRefreshed) {
                mTokenRefreshed = true;
                mTokenProcess.registerListener(this);
                mTokenProcess.refreshTokenProcess();
            }
        } else if (result.equals("TOKEN_PROCESS_SUCCEED")) {
            requestFavoriteAlbumTracks();
        } else if ("TOKEN_PROCESS_FAIL".equals(result) || "REQUEST_EXCEPTION".equals(result)
                || "REQUEST_FAIL".equals(result)) {
            return;
        } else {
            // Any other result is treated as a page of data: tracks are read from its
            // "favoriteTracks" list and paging links from its "links" list.
            mFavAlbumTracks.addAll(new OnlineListDataReader<>(JukeTrack.class, "favoriteTracks").readList(result));

            List<JukeLink> favoriteAlbumlinksList = new OnlineListDataReader<>(JukeLink.class, "links")
                    .readList(result);
            // A "next" link means more pages remain. For example, if page 0 has one, index 1 is
            // requested and isLastPage is reset to true, so that page must again show a next link
            // to continue.
            for (JukeLink link : favoriteAlbumlinksList) {
                if ("next".equals(link.getRel())) {
                    isLastPage = false;
                    break;
                }
            }

            if (!isLastPage) {
                mCurPageIndex++;
                isLastPage = true;
                requestFavoriteAlbumTracks();
            } else {
                // Only an exact match counts. For an album of 10 tracks, 10 collected favorites
                // swap the entries, while 9 do not. The change is posted to mView so it runs on
                // the UI thread.
                if (mFavAlbumTracks != null && mFavAlbumTracks.size() == mAlbum.getTrackCount()) {
                    mView.post(new Runnable() {
                        @Override
                        public void run() {
                            mPopupMenu.getMenu().findItem(R.id.remove_from_my_music).setVisible(true);
                            mPopupMenu.getMenu().findItem(R.id.add_to_my_music).setVisible(false);
                        }
                    });
                }
            }
        }
    }
}
