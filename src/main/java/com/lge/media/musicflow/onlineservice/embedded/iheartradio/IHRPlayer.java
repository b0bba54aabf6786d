/*
 * Builds the JSON strings the player passes on as IHR logging and play information, and sends
 * thumbs-up or thumbs-down feedback for the playing item. The JSON builders are static helpers
 * that put their arguments under fixed keys and return the object as a string. The thumb methods
 * read sign-in state and profile id from IHRAccountManager and pick the API family from the item's
 * index. They then send a POST through IHRRequest.Builder with the given listener and show a
 * toast.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import android.content.Context;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class IHRPlayer {
    public static final String TAG = "IHRPlayer";

    public static final int PLAYED_FROM_LR = 301;
    public static final int PLAYED_FROM_PREMIUM = 201;
    public static final int PLAYED_FROM_CR = 101;
    public static final int PLAYED_FROM_CT = 501;

    /**
     * The thumb methods compare these values with AlbumArtItem.getIndex() to choose liveRadio,
     * talk or radio requests.
     */
    public static final int FORMAT_LIVE_RADIO = 0;
    public static final int FORMAT_TALK_SHOW = 1;
    public static final int FORMAT_CUSTOM_RADIO = 2;

    /**
     * Puts all nine arguments under keys of the same names. stationId, playerKey and previewPath
     * are strings; the rest are ints.
     */
    public static String makeIHRLoggingInfo(
            int playedFrom,
            String playerKey,
            int contentId,
            String stationId,
            int artistId,
            int seedArtistId,
            int seedTrackId,
            int featuredStationId,
            String previewPath) {

        JSONObject json = new JSONObject();
        try {
            json.put("playedFrom", playedFrom);
            json.put("playerKey", playerKey);
            json.put("contentId", contentId);
            json.put("artistId", artistId);
            json.put("seedArtistId", seedArtistId);
            json.put("seedTrackId", seedTrackId);
            json.put("featuredStationId", featuredStationId);
            json.put("stationId", stationId);
            json.put("previewPath", previewPath);

        } catch (JSONException exception) {
            // On a JSONException the stack trace is printed, and the method still returns whatever
            // keys were put before the failure.
            exception.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Writes the same nine keys as makeIHRLoggingInfo, but featuredStationId is fixed at 0 and
     * playerKey and previewPath are fixed strings, so callers supply only six values.
     */
    public static String makeIHRLoggingInfoForLR(int artistId, int contentId, int playedFrom, int seedArtistId, int seedTrackId, String stationId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("artistId", artistId);
            jsonObject.put("contentId", contentId);
            jsonObject.put("featuredStationId", 0);
            jsonObject.put("playedFrom", playedFrom);
            jsonObject.put("playerKey", "");
            jsonObject.put("previewPath", "");
            jsonObject.put("seedArtistId", seedArtistId);
            jsonObject.put("seedTrackId", seedTrackId);
            jsonObject.put("stationId", stationId);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Talk logging uses seedShow and seedTheme in place of the artist and track seeds, and writes
     * no playerKey, previewPath, artistId or featuredStationId.
     */
    public static String makeIHRLoggingInfoForTalk(int playedFrom, int contentId, String stationId, int seedTheme, int seedShow) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("contentId", contentId);
            jsonObject.put("playedFrom", playedFrom);
            jsonObject.put("seedShow", seedShow);
            jsonObject.put("seedTheme", seedTheme);
            jsonObject.put("stationId", stationId);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Its keys differ from makeIHRLoggingInfo: it writes parentId and radiostationId instead of
     * stationId, and has no artistId, seedTrackId or previewPath.
     */
    public static String makeIHRLoggingInfo_old(int playedFrom, int contentId, String playerKey, String parentId, int seedArtistId, int featuredStationId, String radiostationId) {

        JSONObject json = new JSONObject();
        try {
            json.put("playedFrom", playedFrom);
            json.put("contentId", contentId);
            json.put("playerKey", playerKey);
            json.put("parentId", parentId);
            json.put("seedArtistId", seedArtistId);
            json.put("featuredStationId", featuredStationId);
            json.put("radiostationId", radiostationId);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Puts the six arguments under keys of the same names; on a JSONException the partly filled
     * object is still returned.
     */
    public static String makeIHRPlayInfo(int variety, String sessionId, int profileId, String stationType, String stationId, int ownerProfileId) {
        JSONObject json = new JSONObject();
        try {
            json.put("variety", variety);
            json.put("sessionId", sessionId);
            json.put("profileId", profileId);
            json.put("stationType", stationType);
            json.put("stationId", stationId);
            json.put("ownerProfileId", ownerProfileId);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Produces the same six keys and values as makeIHRPlayInfo, put in a different order.
     * makeIHRPlayInfoForTalk below does the same.
     */
    public static String makeIHRPlayInfoForLR(int variety, String sessionId, int profileId, String stationType, String stationId, int ownerProfileId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ownerProfileId", ownerProfileId);
            jsonObject.put("profileId", profileId);
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("stationId", stationId);
            jsonObject.put("stationType", stationType);
            jsonObject.put("variety", variety);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String makeIHRPlayInfoForTalk(int variety, String sessionId, int profileId, String stationType, String stationId, int ownerProfileId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ownerProfileId", ownerProfileId);
            jsonObject.put("profileId", profileId);
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("stationId", stationId);
            jsonObject.put("stationType", stationType);
            jsonObject.put("variety", variety);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Sends a thumbs-down for the playing item. getStationId() supplies the station id and
     * getContentId() the track or episode id.
     */
    public static void thumbDownProcess(Context context, AlbumArtItem thumbItem, OnlineServiceRequest.Listener thumbListener) {
        // Sign-in state and profile id come from the preferences held by this singleton.
        IHRAccountManager ihrAccountManager = IHRAccountManager.getInstance(context);

        String successMessage = null;

        // When not signed in, a need_to_sign_in toast is shown on the application context and no
        // request is sent.
        if (!ihrAccountManager.isLoggedIn()) {
            Toast.makeText(context.getApplicationContext(), R.string.need_to_sign_in, Toast.LENGTH_SHORT).show();
            return;
        }

        // getIndex() selects the API family: 0 for live radio, 1 for talk show, 2 for custom
        // radio.
        switch (thumbItem.getIndex()) {
            case FORMAT_LIVE_RADIO:

                // POST to the secure liveRadio API for this profile and station with the action
                // thumbsDownTrack; the item's content id goes out as trackId.
                new IHRRequest.Builder(context, thumbListener)
                        .setSecureApi("liveRadio", ihrAccountManager.getProfileId(), thumbItem.getStationId(), "thumbsDownTrack")
                        .setPostMethod()
                        .setApiKey()
                        .setAccount(ihrAccountManager, false)
                        .addParameter("trackId", thumbItem.getContentId())
                        .send();

                successMessage = "Thanks for the feedback. We'll let our DJs know you've heard enough of this song.";
                break;

            case FORMAT_TALK_SHOW:
                // Talk feedback sends the station id twice, in the path and as talkStationId, with
                // the content id as episodeId and elapsedTime fixed at "1".
                new IHRRequest.Builder(context, thumbListener)
                        .setSecureApi("talk", ihrAccountManager.getProfileId(), thumbItem.getStationId(), "thumbsDownEpisode")
                        .setPostMethod()
                        .setApiKey()
                        .setAccount(ihrAccountManager, false)
                        .addParameter("elapsedTime", "1")
                        .addParameter("talkStationId", thumbItem.getStationId())
                        .addParameter("episodeId", thumbItem.getContentId())
                        .send();

                successMessage = "OK, We'll adjust your music station.";
                break;

            case FORMAT_CUSTOM_RADIO:
                // Same request shape as live radio, under the radio family instead of liveRadio.
                new IHRRequest.Builder(context, thumbListener)
                        .setSecureApi("radio", ihrAccountManager.getProfileId(), thumbItem.getStationId(), "thumbsDownTrack")
                        .setPostMethod()
                        .setApiKey()
                        .setAccount(ihrAccountManager, false)
                        .addParameter("trackId", thumbItem.getContentId())
                        .send();

                successMessage = "OK, We'll adjust your music mix.";
                break;

            // An unknown index returns without sending a request or showing a toast.
            default:
                return;
        }

        // The toast is shown once send() returns and does not depend on what thumbListener later
        // receives.
        Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Mirrors thumbDownProcess with the thumbsUpTrack and thumbsUpEpisode actions and positive
     * toasts. The sign-in check, index mapping and request parameters are the same.
     */
    public static void thumbUpProcess(Context context, AlbumArtItem thumbItem, OnlineServiceRequest.Listener thumbListener) {
        IHRAccountManager ihrAccountManager = IHRAccountManager.getInstance(context);

        String successMessage = null;

        // When not signed in, a need_to_sign_in toast is shown and no request is sent.
        if (!ihrAccountManager.isLoggedIn()) {
            Toast.makeText(context.getApplicationContext(), R.string.need_to_sign_in, Toast.LENGTH_SHORT).show();
            return;
        }

        switch (thumbItem.getIndex()) {
            case FORMAT_LIVE_RADIO:
                new IHRRequest.Builder(context, thumbListener)
                        .setSecureApi("liveRadio", ihrAccountManager.getProfileId(), thumbItem.getStationId(), "thumbsUpTrack")
                        .setPostMethod()
                        .setApiKey()
                        .setAccount(ihrAccountManager, false)
                        .addParameter("trackId", thumbItem.getContentId())
                        .send();

                successMessage = "Glad you like it! We'll let our DJs know.";
                break;
            case FORMAT_TALK_SHOW:
                // Like the thumbs-down talk request: station id in the path and as talkStationId,
                // content id as episodeId, elapsedTime "1".
                new IHRRequest.Builder(context, thumbListener)
                        .setSecureApi("talk", ihrAccountManager.getProfileId(), thumbItem.getStationId(), "thumbsUpEpisode")
                        .setPostMethod()
                        .setApiKey()
                        .setAccount(ihrAccountManager, false)
                        .addParameter("elapsedTime", "1")
                        .addParameter("talkStationId", thumbItem.getStationId())
                        .addParameter("episodeId", thumbItem.getContentId())
                        .send();

                successMessage = "Great, We'll play you more episodes like this.";
                break;
            case FORMAT_CUSTOM_RADIO:
                new IHRRequest.Builder(context, thumbListener)
                        .setSecureApi("radio", ihrAccountManager.getProfileId(), thumbItem.getStationId(), "thumbsUpTrack")
                        .setPostMethod()
                        .setApiKey()
                        .setAccount(ihrAccountManager, false)
                        .addParameter("trackId", thumbItem.getContentId())
                        .send();

                successMessage = "Great, We'll play you more songs like this.";
                break;
            // An unknown index returns without sending a request or showing a toast.
            default:
                return;
        }

        // The toast is shown once send() returns, whatever the listener later receives.
        Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();
    }
}
