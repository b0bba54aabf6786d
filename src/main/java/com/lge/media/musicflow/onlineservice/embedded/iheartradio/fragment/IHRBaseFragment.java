/*
 * Gives each iHeartRadio screen the shared account store, a way to renew the login session, and
 * calls that send live radio, talk shows or custom-radio tracks to the selected speaker over its
 * socket. Playback either writes at once to the selected route, or, with none selected, opens the
 * speaker picker and holds the request until onRouteSelected reports the choice. The route
 * listener for that is registered only between onStart and onStop. Playlists are built by pairing
 * each stream URL with its item, then sent as one add-playlist message.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.net.Uri;
import android.os.Bundle;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHREpisode;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRLiveStation;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRTrack;
import com.lge.media.musicflow.onlineservice.embedded.playlists.OnlinePlaylist;
import com.lge.media.musicflow.playback.GroupRouteDialog;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.model.ContentsProviderAddPlayListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayRequest;
import com.lge.media.musicflow.route.model.IHRLogonRequest;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for iHeartRadio screens: holds the account store, keeps the action-bar title current, and
 * hands playback to the speaker (CP_PLAY_URL, then CP_ADD_PLAYLIST, cptype 4).
 */
public abstract class IHRBaseFragment extends EmbeddedBaseFragment {
    protected static final int CP_TYPE_IHR = 4;
    /**
     * Prefix used by getImage; the encoded item path is appended as the img value.
     */
    private static final String IMAGE_URL = "http://img.iheart.com/api/imscale?w=100&img=";

    /**
     * Null until onCreate runs.
     */
    protected IHRAccountManager mIhrDB = null;
    /**
     * Set once the session refresh has answered; screens ignore taps until then.
     */
    protected boolean mReceivedSessionResponse = false;
    /**
     * The play request held while the speaker picker is open; it is cleared on every route
     * selection.
     */
    private ContentsProviderPlayRequest mPendingPlay;

    @Override
    protected String getTitle() {
        return getCPTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that call refreshSession in onCreate must call super.onCreate first, because
        // refreshSession reads mIhrDB.
        mIhrDB = IHRAccountManager.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setTitle(getTitle());
    }

    /**
     * Signs in again with the stored login to get a fresh session id (and profile id). Without a
     * stored login there is no session to refresh.
     */
    protected void refreshSession() {
        // With no stored login the flag is set at once, so screens do not wait for a reply that is
        // never requested.
        if (!mIhrDB.isLoggedIn()) {
            mReceivedSessionResponse = true;
            return;
        }
        new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.Listener() {
            @Override
            public void onSuccess(String response) {
                // Both ids are stored only when the reply has both; if either is missing, the
                // stored ids stay as they were.
                String sessionId = new OnlineDataReader<String>(String.class, "sessionId").readFromTag(response);
                Integer profileId = new OnlineDataReader<Integer>(Integer.class, "profileId").readFromTag(response);
                if (sessionId != null && profileId != null) {
                    mIhrDB.setSessionId(sessionId);
                    mIhrDB.setProfileId(profileId);
                }
                mReceivedSessionResponse = true;
            }

            @Override
            public void onFailure(int code) {
                // Set on failure too, so a failed login still lets the screen react to taps, with
                // the stored ids unchanged.
                mReceivedSessionResponse = true;
            }
        })
                .setSecureApi("profile", "login")
                .setPostMethod()
                .setApiKey()
                .addParameter("userName", mIhrDB.getLoginId())
                .addParameter("password", mIhrDB.getLoginPassword())
                .send();
    }

    protected void sendIHRInfoToSpeaker() {
        InetSocketAddress address = getSelectedRouteSocketAddress();
        if (address == null) {
            return;
        }
        // Sends the account data from mIhrDB through AsyncSocketManager instead of writeToSocket;
        // without a selected route nothing is sent.
        AsyncSocketManager.getInstance().send(address, new IHRLogonRequest(mIhrDB, false));
    }

    protected void playRadio(String url, String playInfo) {
        play(IHRPlayer.FORMAT_LIVE_RADIO, url, playInfo);
    }

    protected void playTalkShow(String url, String playInfo) {
        play(IHRPlayer.FORMAT_TALK_SHOW, url, playInfo);
    }

    protected void playTrack(String url, String playInfo) {
        play(IHRPlayer.FORMAT_CUSTOM_RADIO, url, playInfo);
    }

    private void play(int format, String url, String playInfo) {
        InetSocketAddress address = getSelectedRouteSocketAddress();
        if (address != null) {
            // Only the format differs between radio, talk show and track; the other values stay
            // fixed.
            writeToSocket(address, new ContentsProviderPlayRequest(format, url, 0, CP_TYPE_IHR, playInfo));
        } else {
            // no speaker selected yet: ask the user to pick one, and play once it is selected
            mPendingPlay = new ContentsProviderPlayRequest(format, url, 0, CP_TYPE_IHR, playInfo);
            // Tells onRouteSelected that the next selection answers this dialog, not an unrelated
            // route change.
            mIsSendToSpeakerDialogExecuted = true;
            GroupRouteDialog.newInstance(1).show(getActivity().getSupportFragmentManager(), "send_to_speaker_dialog");
        }
    }

    @Override
    public void onRouteSelected(MusicFlowRoute route) {
        InetSocketAddress address = getSelectedRouteSocketAddress();
        // Plays the held request only if play() opened the picker and the chosen route now has an
        // address.
        if (mIsSendToSpeakerDialogExecuted && address != null && mPendingPlay != null) {
            writeToSocket(address, mPendingPlay);
        }
        // Both are reset whatever happened, so a later route change from elsewhere does not start
        // an old request.
        mPendingPlay = null;
        mIsSendToSpeakerDialogExecuted = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removed again in onStop, so route events reach this screen only while it is started.
        MediaRouteService.addRouteListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaRouteService.removeRouteListener(this);
    }

    protected void addPlaylist(String stationId, List<String> urls, List<IHRTrack> tracks, String logging) {
        ArrayList<OnlinePlaylist> playlist = new ArrayList<>();
        // Pairs urls and tracks by index and stops at the shorter list: 3 urls with 2 tracks give
        // 2 entries.
        for (int i = 0; i < urls.size() && i < tracks.size(); i++) {
            IHRTrack track = tracks.get(i);
            playlist.add(new OnlinePlaylist(track.title, track.artistName, urls.get(i), track.imagePath, true,
                    CP_TYPE_IHR, logging, IHRPlayer.FORMAT_CUSTOM_RADIO));
        }
        sendPlaylist(playlist);
    }

    protected void addPlaylistForEpisode(String showId, List<String> urls, List<IHREpisode> episodes, String showName,
                                         String logging) {
        ArrayList<OnlinePlaylist> playlist = new ArrayList<>();
        for (int i = 0; i < urls.size() && i < episodes.size(); i++) {
            IHREpisode episode = episodes.get(i);
            playlist.add(new OnlinePlaylist(episode.title, showName, urls.get(i), episode.image, true,
                    CP_TYPE_IHR, logging, IHRPlayer.FORMAT_TALK_SHOW));
        }
        sendPlaylist(playlist);
    }

    protected void addPlaylistForLiveRadio(String stationId, List<String> urls, List<IHRLiveStation> stations,
                                           String logging) {
        ArrayList<OnlinePlaylist> playlist = new ArrayList<>();
        for (int i = 0; i < urls.size() && i < stations.size(); i++) {
            IHRLiveStation station = stations.get(i);
            playlist.add(new OnlinePlaylist(station.name, station.description, urls.get(i), station.logo, true,
                    CP_TYPE_IHR, logging, IHRPlayer.FORMAT_LIVE_RADIO));
        }
        sendPlaylist(playlist);
    }

    /**
     * Wraps one station in one-element lists so it takes the same path as a whole list.
     */
    protected void addPlaylistForLiveRadio(String stationId, String url, IHRLiveStation station, String logging) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        ArrayList<IHRLiveStation> stations = new ArrayList<>();
        stations.add(station);
        addPlaylistForLiveRadio(stationId, urls, stations, logging);
    }

    private void sendPlaylist(ArrayList<OnlinePlaylist> playlist) {
        InetSocketAddress address = getSelectedRouteSocketAddress();
        // An empty playlist, such as one built from empty lists, sends nothing; so does having no
        // selected route.
        if (address != null && !playlist.isEmpty()) {
            writeToSocket(address, new ContentsProviderAddPlayListRequest(playlist));
        }
    }

    /**
     * Scaled image of an artist, track, show or live station, by type and id.
     */
    protected String getImage(String type, int id) {
        // Type "artist" and id 42 give the path "artist/42", which Uri.encode turns into
        // "artist%2F42" before it is appended to IMAGE_URL.
        return IMAGE_URL + getImageURL(type + "/" + id);
    }

    /**
     * A logo URL in the form the image scaler takes as its img parameter.
     */
    protected String getImageURL(String logo) {
        // Uri.encode escapes '/' and other reserved characters, so the whole path fits in one
        // query value; null stays null.
        return logo == null ? null : Uri.encode(logo);
    }
}
