/*
 * Adds tracks to a user playlist on its own thread by POSTing a JSON body to the playlist's
 * entries link. The constructor captures the playlist, the links to add and an insert position.
 * run reads the listener, so it should be registered before start(). The outcome reaches that
 * listener as JUKE_REQUEST_SUCCEED, JUKE_REQUEST_FAIL or JUKE_REQUEST_EXCEPTION, and the class is
 * marked deprecated.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.process;

import android.content.Context;
import android.text.TextUtils;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.Requestable;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukePlaylist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class JukeAddPlaylistProcess extends Thread {
    private Context mContext;
    private Requestable mListener;

    private JukePlaylist mPlaylist;
    private ArrayList<JukeLink> mLinks;
    private int mPosition;

    public JukeAddPlaylistProcess(Context context, JukePlaylist playlist, ArrayList<JukeLink> linkList, int position) {
        // The application context outlives any screen, so the thread does not keep the caller's
        // context alive.
        mContext = context.getApplicationContext();
        mPlaylist = playlist;
        mLinks = linkList;
        mPosition = position;
    }

    public void registerListener(Requestable listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        try {
            String url = "";
            // The loop does not break, so when several links have the rel "user:playlist-entries",
            // the last one is used.
            for (JukeLink link : mPlaylist.getLinks()) {
                if (link.getRel().equals("user:playlist-entries")) {
                    url = link.getHref();
                }
            }

            // With no entries link there is nothing to post to, and this is reported as
            // JUKE_REQUEST_EXCEPTION, the same as a thrown error.
            if (TextUtils.isEmpty(url)) {
                if (mListener != null) {
                    mListener.onComplete(JukeProcessLibrary.JUKE_REQUEST_EXCEPTION);
                }
                return;
            }

            Map<String, String> headers = new HashMap<>();
            // The access token is read from JukeAccountManager at the moment the request is built.
            String token = "Bearer " + JukeAccountManager.getInstance().getAccessToken();
            headers.put("Accept", "application/vnd.247e.playlist.v2+json");
            headers.put("Authorization", token);

            JSONObject params = new JSONObject();
            // The body looks like {"position": mPosition, "links": [{"href": ..., "rel":
            // "catalog:track"}, ...]}. Only catalog:track links from mLinks are copied, so an
            // empty array is sent if none match.
            params.put("position", mPosition);
            JSONArray links = new JSONArray();
            for (JukeLink link : mLinks) {
                if (link.getRel().equals("catalog:track")) {
                    JSONObject jsonLink = new JSONObject();
                    jsonLink.put("href", link.getHref());
                    jsonLink.put("rel", link.getRel());
                    links.put(jsonLink);
                }
            }

            params.put("links", links);

            // onFailed ignores the response code, so a 401 here is reported as JUKE_REQUEST_FAIL,
            // not JUKE_AUTH_ERROR. onSuccess discards the body and reports only
            // JUKE_REQUEST_SUCCEED.
            EmbeddedBaseFragment.sendHttpPostRequest(mContext, url, new EmbeddedBaseFragment.RequestListener() {
                @Override
                public void onFailed(int responseCode) {
                    if (mListener != null) {
                        mListener.onComplete(JukeProcessLibrary.JUKE_REQUEST_FAIL);
                    }
                }

                @Override
                public void onSuccess(String outcome) {
                    if (mListener != null) {
                        mListener.onComplete(JukeProcessLibrary.JUKE_REQUEST_SUCCEED);
                    }
                }
            }, headers, null, "application/json", params.toString());
        } catch (Exception e) {
            // Catches JSON building errors and null links or rels, so the listener still hears of
            // the failure.
            if (mListener != null) {
                mListener.onComplete(JukeProcessLibrary.JUKE_REQUEST_EXCEPTION);
            }
            e.printStackTrace();
        }
    }
}
