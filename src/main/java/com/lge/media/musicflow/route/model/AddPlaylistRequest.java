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

/**
 * Builds an ADD_PLAYLIST request, either for a single item or for one page of a longer list.
 */
public class AddPlaylistRequest extends MultiroomRequest<AddPlaylistRequest.Data> {

    public AddPlaylistRequest(Context context, Position position, AudioItem item) {
        super(RouteMessageType.ADD_PLAYLIST.toString());

        data            = new Data();
        data.position   = position.value;
        // A single item is sent as a page that starts at 0 with a total of 1. cursize is left at 0
        // in this constructor.
        data.startidx   = 0;
        data.totalsize  = 1;
        data.item       = new ArrayList<>(1);
        PlaylistItem pItem  = new PlaylistItem();
        pItem.title         = item.getTitle();
        pItem.artist        = item.getArtist();
        pItem.albumart      = item.getArtUrl(context);
        pItem.uri           = item.getStreamUrl(context);
        pItem.albumtitle    = item.getAlbum();
        // Milliseconds to whole seconds, truncated: 215900 becomes 215.
        pItem.duration      = (int)(item.getDuration()/1000);
        pItem.source        = item.getMediaType();
        pItem.cptype        = item.getMediaSubType();
        // cptype decides which subclass the item is cast to. An item whose subtype does not match
        // its class throws ClassCastException.
        if(pItem.cptype == 3) {
            TrackIdItem subItem = (TrackIdItem)item;
            String itemUri = item.getDataUri().toString();
            // A URI of the form "s/TRACKID/42" is split: "s" replaces the stream URI, and "42"
            // becomes both objID and trackId.
            if (itemUri.contains("/TRACKID/")) {
                String[] itemUriSplit = itemUri.split("/TRACKID/");
                pItem.uri = itemUriSplit[0];
                pItem.objID = itemUriSplit[1];
                pItem.trackId = itemUriSplit[1];
            } else {
                pItem.objID = subItem.getTrackId();
                pItem.trackId = subItem.getTrackId();
            }
        } else if(pItem.cptype == 1){
            com.lge.media.musicflow.library.item.AudioItem subItem = (com.lge.media.musicflow.library.item.AudioItem) item;
            pItem.objID = String.valueOf(subItem.getSize2());
            pItem.trackId = String.valueOf(subItem.getSize2());
        } else if(pItem.cptype == 6) {
            JukeTokenItem subItem = (JukeTokenItem)item;

            pItem.objID = subItem.getName();
            String accessToken = subItem.getAccessToken();
            String refreshToken = subItem.getRefreshToken();
            // A null or empty token on the item falls back to the one held by JukeAccountManager.
            if(TextUtils.isEmpty(accessToken))
                accessToken = JukeAccountManager.getInstance().getAccessToken();
            if(TextUtils.isEmpty(refreshToken))
                refreshToken = JukeAccountManager.getInstance().getRefreshToken();
            pItem.accessToken   = accessToken;
            pItem.refreshToken  = refreshToken;
        } else {
            // For any other subtype, objID is the media id as a string.
            pItem.objID         = String.valueOf(item.getMediaId());
        }

        data.item.add(pItem);
    }

    public AddPlaylistRequest(Context context, Position position, List<AudioItem> list, int startIdx, int totalSize) {
        super(RouteMessageType.ADD_PLAYLIST.toString());

        data            = new Data();
        data.position   = position.value;
        // startidx is this page's offset, totalsize is the whole playlist, and cursize is this
        // page: for example 100, 300 and 50.
        data.startidx   = startIdx;
        data.totalsize  = totalSize;
        data.cursize    = list.size();
        // Capacity is sized to the whole playlist, not to this page.
        data.item       = new ArrayList<>(data.totalsize);
        PlaylistItem pItem;
        for(AudioItem item : list) {
            pItem               = new PlaylistItem();
            pItem.title         = item.getTitle();
            pItem.artist        = item.getArtist();
            pItem.albumart      = item.getArtUrl(context);
            pItem.uri           = item.getStreamUrl(context);
            pItem.albumtitle    = item.getAlbum();
            pItem.duration      = (int)(item.getDuration()/1000);
            pItem.source        = item.getMediaType();
            pItem.cptype        = item.getMediaSubType();
            // Unlike the single-item form, this branch never splits a TRACKID URI, and it also
            // sets actionId from getComposer.
            if(pItem.cptype == 3) {
                TrackIdItem subItem = (TrackIdItem)item;
                pItem.objID         = subItem.getTrackId();
                pItem.trackId       = subItem.getTrackId();
                pItem.actionId      = subItem.getComposer();
            } else if(pItem.cptype == 1){
                com.lge.media.musicflow.library.item.AudioItem subItem = (com.lge.media.musicflow.library.item.AudioItem) item;
                pItem.objID         = String.valueOf(subItem.getSize2());
                pItem.trackId       = String.valueOf(subItem.getSize2());
            } else if(pItem.cptype == 6) {
                JukeTokenItem subItem = (JukeTokenItem)item;

                pItem.objID = subItem.getName();
                String accessToken = subItem.getAccessToken();
                String refreshToken = subItem.getRefreshToken();
                if(TextUtils.isEmpty(accessToken))
                    accessToken = JukeAccountManager.getInstance().getAccessToken();
                if(TextUtils.isEmpty(refreshToken))
                    refreshToken = JukeAccountManager.getInstance().getRefreshToken();
                pItem.accessToken   = accessToken;
                pItem.refreshToken  = refreshToken;
            } else {
                pItem.objID         = String.valueOf(item.getMediaId());
            }
            data.item.add(pItem);
        }
    }

    class Data {
        int position;
        int startidx;
        int totalsize;
        int cursize;
        List<PlaylistItem> item;
    }

    /**
     * Wire codes for the position: NEXT is 0, END is 1 and NEW is 2.
     */
    public enum Position {
        NEXT(0), END(1), NEW(2);

        int value;

        Position(int value) {
            this.value = value;
        }
    }
}
