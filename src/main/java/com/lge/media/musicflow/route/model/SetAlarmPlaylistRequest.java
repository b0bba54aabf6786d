/*
 * Builds SET_ALARM_PLAYLIST requests that copy audio items into PlaylistItem entries for an alarm.
 * A request holds either one item as a complete one-item playlist or one slice of a longer list.
 * Each entry gets the item's title, artist, art url, stream url, album, and duration divided by
 * 1000. Each also gets source 0, cptype 0 and an empty objID.
 */
package com.lge.media.musicflow.route.model;

import android.content.Context;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.route.RouteMessageType;

import java.util.ArrayList;
import java.util.List;

public class SetAlarmPlaylistRequest extends MultiroomRequest<SetAlarmPlaylistRequest.Data> {

    /**
     * value is the integer written to Data.position: NEXT 0, END 1, NEW 2.
     */
    public enum Position {
        NEXT(0), END(1), NEW(2);

        int value;

        Position(int value) {
            this.value = value;
        }
    }

    public SetAlarmPlaylistRequest(Context context,
                                   Position position,
                                   AudioItem audioItem, int alarmId) {
        super(RouteMessageType.SET_ALARM_PLAYLIST.toString());

        data = new Data();
        data.id = alarmId;
        data.position = position.value;
        data.startidx = 0; // current start index
        // A lone item is sent as the complete playlist: start 0, total 1.
        data.totalsize = 1; // size of playlist
        data.item = new ArrayList<PlaylistItem>(data.totalsize);

        PlaylistItem playlistItem = new PlaylistItem();
        playlistItem.title = audioItem.getTitle();
        playlistItem.artist = audioItem.getArtist();
        playlistItem.albumart = audioItem.getArtUrl(context);
        playlistItem.uri = audioItem.getStreamUrl(context);
        playlistItem.albumtitle = audioItem.getAlbum();
        // Integer division truncates, so 215999 becomes 215. PlaylistTransResponse multiplies by
        // 1000 on the way back, giving 215000.
        playlistItem.duration = (int) (audioItem.getDuration() / 1000);
        // cptype 0 lands in the generic branch of PlaylistTransResponse.getPlaylist, and source 0
        // skips markAsAudio there.
        playlistItem.source = 0;
        playlistItem.cptype = 0;
        playlistItem.objID = "";

        data.item.add(playlistItem);
    }

    /**
     * Set a part of the alarm playlist.
     *
     * @param context      Context to get information from the audio items.
     * @param position     Play position.
     * @param playlist     Items of this part of the playlist.
     * @param alarmId      Alarm id.
     * @param startidx     Start index of this part in the playlist.
     * @param totalsize    total size of playlist.
     */
    public SetAlarmPlaylistRequest(Context context,
                                   Position position,
                                   List<AudioItem> playlist,
                                   int alarmId,
                                   int startidx,
                                   int totalsize) {
        // For paged sending, 120 tracks in slices of 50 give startidx 0, 50 and 100, with
        // totalsize 120 each time. cursize is 50, 50 and 20, taken from each list's size.
        super(RouteMessageType.SET_ALARM_PLAYLIST.toString());

        data = new Data();
        data.id = alarmId;
        data.position = position.value;
        data.startidx = startidx; // current start index
        data.totalsize = totalsize; // size of playlist
        data.cursize = playlist.size();
        // Capacity only: the list ends up holding cursize entries, one per audio item.
        data.item =
                new ArrayList<PlaylistItem>(data.totalsize);

        for (AudioItem audioItem : playlist) {
            PlaylistItem playlistItem = new PlaylistItem();
            playlistItem.title = audioItem.getTitle();
            playlistItem.artist = audioItem.getArtist();
            playlistItem.albumart = audioItem.getArtUrl(context);
            playlistItem.uri = audioItem.getStreamUrl(context);
            playlistItem.albumtitle = audioItem.getAlbum();
            playlistItem.duration = (int) (audioItem.getDuration() / 1000);
            playlistItem.source = 0;
            playlistItem.cptype = 0;
            playlistItem.objID = "";

            data.item.add(playlistItem);
        }
    }

    @SuppressWarnings("unused")
    class Data {

        int id;

        /**
         * Position 값
         */
        int position;

        int startidx;

        int totalsize;

        int cursize;

        List<PlaylistItem> item;

    }

}
