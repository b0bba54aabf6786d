/*
 * Turns the speaker's playlist transfer reply into audio items and reports where paging stands.
 * Each reply carries one slice, placed by startidx, cursize and totalsize, so itemRemains and
 * getNextItemIndex give the start for the next request. getPlaylist picks an item class by cptype
 * and scales durations by 1000. For generic items whose uri points to this device's WLAN address,
 * it swaps in the local media item.
 */
package com.lge.media.musicflow.route.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.JukeTokenItem;
import com.lge.media.musicflow.library.item.TrackIdItem;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Playlist of the speaker, sent in reply to a playlist transfer request.
 */
public class PlaylistTransResponse extends MultiroomResponse<PlaylistTransResponse.Data> {

    public boolean isEmpty() {
        return data.playlist.isEmpty();
    }

    /**
     * With startidx 100, cursize 50 and totalsize 120, 150 is not below 120, so nothing remains.
     * With startidx 0 the check is 50 < 120, which is true.
     */
    public boolean itemRemains() {
        return (data.startidx + data.cursize) < data.totalsize;
    }

    public int getStartItemIndex() {
        return data.startidx;
    }

    public int getNextItemIndex() {
        return data.startidx + data.cursize;
    }

    public List<AudioItem> getPlaylist(Context context) {
        List<AudioItem> audioItemList;
        Uri artUri;
        String album;
        AudioItem audioItem;

        // With no payload an empty list is returned rather than null.
        if (data == null) {
            audioItemList = new ArrayList<AudioItem>();
        }
        else {
            // Looked up once per call and reused for every generic item's local-uri check below.
            InetAddress myAddr = DeviceUtils.findWlanAddress();
            audioItemList = new ArrayList<AudioItem>(data.cursize);

            for (PlaylistItem item : data.playlist) {

                // cptype 3 becomes a TrackIdItem. A blank album becomes an empty string, blank art
                // becomes an empty Uri, and objID is preferred over trackId as the id.
                if (item.cptype == 3) {
                    audioItem = new TrackIdItem(
                                        item.title,
                                        (TextUtils.isEmpty(item.albumtitle) ? "" : item.albumtitle),
                                        (TextUtils.isEmpty(item.albumart) ? Uri.parse("") : Uri.parse(item.albumart)),
                                        item.artist,
                                        item.duration * 1000,
                                        "TRACK",
                                        item.logon,
                                        item.password,
                                        item.cobrandId,
                                        ((item.objID != null && !item.objID.isEmpty()) ? item.objID : item.trackId),
                                        item.clientType,
                                        item.actionId,
                                        Uri.parse(" ")
                                );
                }
                else if (item.cptype == 1) {
                    artUri = item.albumart == null || item.albumart.isEmpty() ? null : Uri.parse(item.albumart);
                    album = (item.albumtitle == null) ? "" : item.albumtitle;
                    // This is the library AudioItem, not the imported common one. Its id comes
                    // from Long.parseLong, which throws NumberFormatException when the chosen id
                    // (objID if non-empty, else trackId) is not a decimal number.
                    audioItem = new com.lge.media.musicflow.library.item.AudioItem(
                                        item.title,
                                        album,
                                        artUri,
                                        item.artist,
                                        item.duration * 1000,
                                        Uri.parse(item.uri),
                                        Long.parseLong(item.objID == null || item.objID.isEmpty() ? item.trackId : item.objID)
                    );
                }
                else if (item.cptype == 6) {
                    artUri = item.albumart == null || item.albumart.isEmpty() ? null : Uri.parse(item.albumart);
                    // cptype 6 becomes a JukeTokenItem with objID passed through unchanged, and a
                    // null uri when uri is null or empty.
                    audioItem = new JukeTokenItem(
                                        item.title,
                                        item.artist,
                                        (item.uri != null && !item.uri.isEmpty() ? Uri.parse(item.uri) : null),
                                        artUri,
                                        item.objID,
                                        item.albumtitle,
                                        item.duration * 1000,
                                        "",
                                        ""
                    );
                }
                else {
                    artUri = item.albumart == null || item.albumart.isEmpty() ? null : Uri.parse(item.albumart);
                    album = (item.albumtitle == null) ? "" : item.albumtitle;

                    // Any other cptype, including the 0 that SetAlarmPlaylistRequest sends, starts
                    // as a generic item with -1 ids.
                    audioItem =
                            new AudioItem(-1, item.title, album,
                                          artUri, item.artist,
                                          item.duration * 1000, -1, Uri.parse(item.uri), 0,
                                          ""
                                    );

                    // Replace with the local item when the uri points to this device
                    long id = audioItem.parseIdFromUrl(myAddr);
                    // -1 means the uri gave no local id. A parsed id replaces the remote item only
                    // if the context lookup resolves a media id; otherwise the remote item stays.
                    if (id != -1) {
                        AudioItem parsedItem = new AudioItem(context, id, null);
                        if (parsedItem.getMediaId() != -1) {
                            audioItem = parsedItem;
                        }
                    }
                }

                // A non-zero source marks the item as audio, whichever branch built it.
                if (item.source != 0) {
                    audioItem.markAsAudio();
                }

                audioItemList.add(audioItem);
            }
        }

        return audioItemList;
    }

    /**
     * Slice header and items of one transfer reply; cursize also sets the list capacity in
     * getPlaylist.
     */
    public class Data {

        /* 전송받은 목록의 시작 인덱스 */
        int startidx;

        /* 스피커에 있는 플레이리스트 전체 사이즈 */
        int totalsize;

        /* 메시지에 포함된 현재 목록의 사이즈 */
        int cursize;

        /* 플레이리스트 목록 */
        List<PlaylistItem> playlist;

    }

}
