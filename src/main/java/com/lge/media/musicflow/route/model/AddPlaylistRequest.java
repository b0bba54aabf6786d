/*
 * Builds an ADD_PLAYLIST request from one or many audio items, turning each one into a
 * PlaylistItem with its text fields, art and stream URLs, and a duration divided by 1000. The
 * item's media subtype (cptype) decides how its IDs are filled. A value of 3 casts it to
 * TrackIdItem, 1 to the library AudioItem, and 6 to JukeTokenItem along with its tokens. Any other
 * value uses the media ID. Each cast throws ClassCastException if the item's class does not match
 * its subtype. The list form passes the start index and total size through as given and sets
 * cursize to the number of items in this call.
 */
package com.lge.media.musicflow.route.model;

import android.content.Context;
import android.text.TextUtils;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.JukeTokenItem;
import com.lge.media.musicflow.library.item.TrackIdItem;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.route.RouteMessageType;

import java.util.ArrayList;
import java.util.List;

public class AddPlaylistRequest extends MultiroomRequest<AddPlaylistRequest.Data> {

    public AddPlaylistRequest(Context context, Position position, AudioItem item) {
        super(RouteMessageType.ADD_PLAYLIST.toString());

        data            = new Data();
        // Sent as the enum's int value: NEXT 0, END 1, NEW 2.
        data.position   = position.value;
        data.startidx   = 0;
        data.totalsize  = 1;
        data.item       = new ArrayList<>(1);
        PlaylistItem playlistItem  = new PlaylistItem();
        playlistItem.title         = item.getTitle();
        playlistItem.artist        = item.getArtist();
        playlistItem.albumart      = item.getArtUrl(context);
        playlistItem.uri           = item.getStreamUrl(context);
        playlistItem.albumtitle    = item.getAlbum();
        // The division truncates, so for example 215999 becomes 215.
        playlistItem.duration      = (int)(item.getDuration()/1000);
        playlistItem.source        = item.getMediaType();
        playlistItem.cptype        = item.getMediaSubType();
        if(playlistItem.cptype == 3) {
            TrackIdItem subItem = (TrackIdItem)item;
            String itemUri = item.getDataUri().toString();
            // Example: a data URI "a/TRACKID/b" gives a uri of "a" and both IDs "b", replacing the
            // stream URL; any text after a second marker is dropped.
            if (itemUri.contains("/TRACKID/")) {
                String[] itemUriSplit = itemUri.split("/TRACKID/");
                playlistItem.uri = itemUriSplit[0];
                playlistItem.objID = itemUriSplit[1];
                playlistItem.trackId = itemUriSplit[1];
            } else {
                // Without the marker, the stream URL stays as the uri.
                playlistItem.objID = subItem.getTrackId();
                playlistItem.trackId = subItem.getTrackId();
            }
        } else if(playlistItem.cptype == 1){
            com.lge.media.musicflow.library.item.AudioItem subItem = (com.lge.media.musicflow.library.item.AudioItem) item;
            playlistItem.objID = String.valueOf(subItem.getCpTrackId());
            playlistItem.trackId = String.valueOf(subItem.getCpTrackId());
        } else if(playlistItem.cptype == 6) {
            JukeTokenItem subItem = (JukeTokenItem)item;

            playlistItem.objID = subItem.getName();
            String accessToken = subItem.getAccessToken();
            String refreshToken = subItem.getRefreshToken();
            // TextUtils.isEmpty treats null and "" alike, so either one falls back to the account
            // manager's current token.
            if(TextUtils.isEmpty(accessToken))
                accessToken = JukeAccountManager.getInstance().getAccessToken();
            if(TextUtils.isEmpty(refreshToken))
                refreshToken = JukeAccountManager.getInstance().getRefreshToken();
            playlistItem.accessToken   = accessToken;
            playlistItem.refreshToken  = refreshToken;
        } else {
            playlistItem.objID         = String.valueOf(item.getMediaId());
        }

        data.item.add(playlistItem);
    }

    public AddPlaylistRequest(Context context, Position position, List<AudioItem> list, int startIdx, int totalSize) {
        super(RouteMessageType.ADD_PLAYLIST.toString());

        data            = new Data();
        data.position   = position.value;
        data.startidx   = startIdx;
        data.totalsize  = totalSize;
        // An empty list gives no items and a cursize of 0.
        data.cursize    = list.size();
        // This only sets the initial capacity; a negative totalSize makes ArrayList throw
        // IllegalArgumentException.
        data.item       = new ArrayList<>(data.totalsize);
        PlaylistItem playlistItem;
        for(AudioItem item : list) {
            playlistItem               = new PlaylistItem();
            playlistItem.title         = item.getTitle();
            playlistItem.artist        = item.getArtist();
            playlistItem.albumart      = item.getArtUrl(context);
            playlistItem.uri           = item.getStreamUrl(context);
            playlistItem.albumtitle    = item.getAlbum();
            playlistItem.duration      = (int)(item.getDuration()/1000);
            playlistItem.source        = item.getMediaType();
            playlistItem.cptype        = item.getMediaSubType();
            // Unlike the single-item constructor, this does not split the data URI, and it fills
            // actionId from the item's composer field.
            if(playlistItem.cptype == 3) {
                TrackIdItem subItem = (TrackIdItem)item;
                playlistItem.objID         = subItem.getTrackId();
                playlistItem.trackId       = subItem.getTrackId();
                playlistItem.actionId      = subItem.getComposer();
            } else if(playlistItem.cptype == 1){
                com.lge.media.musicflow.library.item.AudioItem subItem = (com.lge.media.musicflow.library.item.AudioItem) item;
                playlistItem.objID         = String.valueOf(subItem.getCpTrackId());
                playlistItem.trackId       = String.valueOf(subItem.getCpTrackId());
            } else if(playlistItem.cptype == 6) {
                JukeTokenItem subItem = (JukeTokenItem)item;

                playlistItem.objID = subItem.getName();
                String accessToken = subItem.getAccessToken();
                String refreshToken = subItem.getRefreshToken();
                if(TextUtils.isEmpty(accessToken))
                    accessToken = JukeAccountManager.getInstance().getAccessToken();
                if(TextUtils.isEmpty(refreshToken))
                    refreshToken = JukeAccountManager.getInstance().getRefreshToken();
                playlistItem.accessToken   = accessToken;
                playlistItem.refreshToken  = refreshToken;
            } else {
                playlistItem.objID         = String.valueOf(item.getMediaId());
            }
            data.item.add(playlistItem);
        }
    }

    class Data {
        int position;
        int startidx;
        int totalsize;
        int cursize;
        List<PlaylistItem> item;
    }

    public enum Position {
        NEXT(0), END(1), NEW(2);

        int value;

        Position(int value) {
            this.value = value;
        }
    }
}
