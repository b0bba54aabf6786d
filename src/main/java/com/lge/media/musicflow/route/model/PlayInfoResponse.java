/*
 * Wraps the speaker's report of the current track and converts it for the app. Wire seconds become
 * milliseconds, the numeric play status becomes a MediaItemStatus state or a playing flag, and the
 * repeat number becomes a RepeatMode. getTrack builds an AudioItem whose subtype is picked by
 * cptype. Every getter reads data directly, so each needs a reply whose data object was present.
 */
package com.lge.media.musicflow.route.model;

import android.content.Context;
import android.net.Uri;
import android.support.v7.media.MediaItemStatus;
import android.text.TextUtils;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.JukeTokenItem;
import com.lge.media.musicflow.library.item.TrackIdItem;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.util.DeviceUtils;

/**
 * The track the speaker plays now (PLAY_INFO notice and PLAY_INFO_REQ reply). The data is one
 * playlist entry; times are in seconds on the wire.
 */
public class PlayInfoResponse extends MultiroomResponse<PlayInfoResponse.Data> {

    /**
     * Adds nothing to PlaylistItem, so Gson fills the inherited fields straight from the data
     * object.
     */
    public static class Data extends PlaylistItem {
    }

    public int getIndex() {
        return data.idx;
    }

    /**
     * Maps the speaker's play status to a MediaItemStatus playback state, as
     * ContentsProviderInfoResponse.getPlayState does.
     */
    public int getPlayState() {
        // For example, paused, stopped and fully stopped all map to PAUSED, and any code not
        // listed maps to INVALIDATED.
        switch (data.playing) {
            case PlaylistItem.PLAY_STATE_NORMAL:
                return MediaItemStatus.PLAYBACK_STATE_PLAYING;
            case PlaylistItem.PLAY_STATE_PAUSE:
            case PlaylistItem.PLAY_STATE_STOP:
            case PlaylistItem.PLAY_STATE_FULL_STOP:
                return MediaItemStatus.PLAYBACK_STATE_PAUSED;
            case PlaylistItem.PLAY_STATE_BUFFERING:
                return MediaItemStatus.PLAYBACK_STATE_BUFFERING;
            case PlaylistItem.PLAY_STATE_ERROR:
                return MediaItemStatus.PLAYBACK_STATE_ERROR;
            default:
                return MediaItemStatus.PLAYBACK_STATE_INVALIDATED;
        }
    }

    public long getPosition() {
        // The 1000L makes the multiply long: 245 seconds gives 245000 ms, and long tracks cannot
        // overflow an int.
        return data.position * 1000L;
    }

    public long getDuration() {
        return data.duration * 1000L;
    }

    public String getUri() {
        return data.uri;
    }

    /**
     * Name of the Google Cast app that plays, "" when there is none.
     */
    public String getAppName() {
        return (data.c4aappname == null) ? "" : data.c4aappname;
    }

    public PlaybackService2.RepeatMode getRepeatState() {
        // The wire number is used as an index into RepeatMode, so 2 gives the third constant; a
        // number beyond the enum's range throws ArrayIndexOutOfBoundsException.
        return PlaybackService2.RepeatMode.values()[data.repeat];
    }

    public boolean isShuffle() {
        return data.shuffle;
    }

    public boolean isPlaying() {
        // Buffering counts as playing here, whereas getPlayState reports it as a separate
        // BUFFERING state.
        return data.playing == PlaylistItem.PLAY_STATE_NORMAL || data.playing == PlaylistItem.PLAY_STATE_BUFFERING;
    }

    public boolean isBuffering() {
        return data.playing == PlaylistItem.PLAY_STATE_BUFFERING;
    }

    public PlaylistItem getResponse() {
        return data;
    }

    /**
     * Builds the playing track by cptype, the same way PlaylistTransResponse.getPlaylist builds
     * each playlist entry.
     */
    public AudioItem getTrack(Context context) {
        PlaylistItem item = data;
        // TextUtils.isEmpty covers both null and "", so either gives a null Uri.
        Uri artUri = TextUtils.isEmpty(item.albumart) ? null : Uri.parse(item.albumart);
        Uri dataUri = TextUtils.isEmpty(item.uri) ? null : Uri.parse(item.uri);
        String album = (item.albumtitle == null) ? "" : item.albumtitle;
        AudioItem audioItem;

        // The id comes from objID when it is set and from trackId otherwise; art cannot be null
        // here, so a missing one becomes an empty Uri.
        if (item.cptype == 3) {
            audioItem = new TrackIdItem(item.title, album, (artUri == null) ? Uri.parse("") : artUri, item.artist,
                    item.duration * 1000, "TRACK", item.logon, item.password, item.cobrandId,
                    (!TextUtils.isEmpty(item.objID) ? item.objID : item.trackId), item.clientType, item.actionId,
                    Uri.parse(" "));
        } else if (item.cptype == 1) {
            // The chosen id string is parsed as a long, so a non-numeric objID or trackId throws
            // NumberFormatException.
            audioItem = new com.lge.media.musicflow.library.item.AudioItem(item.title, album, artUri, item.artist,
                    item.duration * 1000, dataUri,
                    Long.parseLong(TextUtils.isEmpty(item.objID) ? item.trackId : item.objID));
        } else if (item.cptype == 6) {
            audioItem = new JukeTokenItem(item.title, item.artist, dataUri, artUri, item.objID, item.albumtitle,
                    item.duration * 1000, "", "");
        } else {
            // Any other cptype gets a generic item with id -1, which the lookup below may replace.
            audioItem = new AudioItem(-1, item.title, album, artUri, item.artist, item.duration * 1000, -1, dataUri, 0, "");

            // Replace with the local item when the uri points to this device
            long id = audioItem.parseIdFromUrl(DeviceUtils.findWlanAddress());
            // -1 means the url does not point at this phone's WLAN address, and the generic item
            // is kept.
            if (id != -1) {
                AudioItem parsedItem = new AudioItem(context, id, null);
                // A media id of -1 means the local lookup found nothing, so the generic item built
                // from the reply stays.
                if (parsedItem.getMediaId() != -1) {
                    audioItem = parsedItem;
                }
            }
        }

        // Any nonzero source marks the item as audio, whichever subtype was built.
        if (item.source != 0) {
            audioItem.markAsAudio();
        }

        return audioItem;
    }
}
