/*
 * Decides whether a track's popup menu offers "remove from My Music" instead of "add", by asking
 * the service whether the track is a favorite. Construction looks up the track's favorite-track
 * link and requests it, except when the popup comes from a My Music album track list or track
 * list. onComplete handles the reply and retries once through a token refresh on an auth error; a
 * successful refresh repeats the lookup. A parsed track with a non-empty id swaps the two menu
 * items.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.popup;

import android.text.TextUtils;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.Requestable;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeProcessLibrary;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeTokenProcess;

public class JukeTrackListPopupWindow extends JukePopupWindow implements Requestable {
    JukeTrack mTrack;
    /**
     * Set on the first auth error, so a second auth error does not start another refresh; this
     * limits the retry to one per popup.
     */
    private boolean mTokenRefreshed;

    public JukeTrackListPopupWindow(EmbeddedBaseFragment owner, View view, int type, JukeTrack track) {
        super(owner, view, type, track.getLinks());
        mTrack = track;
        if (mPopupType != TYPE_BY_MY_MUSIC_ALBUM_TRACK && mPopupType != TYPE_BY_MY_MUSIC_TRACK_LIST)
            requestFavoriteTrack();
    }

    private void requestFavoriteTrack() {
        String url = "";
        // The first link whose rel is "user:favorite-track" is used; with no such link, url stays
        // empty and no request is sent.
        for (JukeLink link : mLinks) {
            if ("user:favorite-track".equals(link.getRel())) {
                url = link.getHref();
                break;
            }
        }

        if (TextUtils.isEmpty(url))
            return;

        // The listener is registered before the request so that the reply, or an auth error,
        // reaches onComplete.
        mFavoriteProcess.registerListener(this);
        mFavoriteProcess.requestFavoriteTrack(url);
    }

    @Override
    public void onComplete(String outcome) {
        if (JukeProcessLibrary.JUKE_AUTH_ERROR.equals(outcome)) {
            if (!mTokenRefreshed) {
                mTokenRefreshed = true;
                mTokenProcess.registerListener(this);
                mTokenProcess.refreshTokenProcess();
            }
        } else if (outcome.equals(JukeTokenProcess.TOKEN_PROCESS_SUCCEED)) {
            // Reached after a refresh that this popup started; the lookup repeats with the new
            // access token. mTokenRefreshed stays true, so another auth error ends the chain.
            requestFavoriteTrack();
        } else if (JukeTokenProcess.TOKEN_PROCESS_FAIL.equals(outcome)
                || JukeProcessLibrary.JUKE_REQUEST_FAIL.equals(outcome)
                || JukeProcessLibrary.JUKE_REQUEST_EXCEPTION.equals(outcome)) {
            // failures leave the menu unchanged
        } else {
            // Any other outcome is the response body, which is parsed as a JukeTrack.
            OnlineDataReader<JukeTrack> reader = new OnlineDataReader<>(JukeTrack.class);
            JukeTrack track = reader.read(outcome);

            if (!TextUtils.isEmpty(track.getId())) {
                // The menu change is posted to the view so it runs on the UI thread, because
                // onComplete is called from a request callback.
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
