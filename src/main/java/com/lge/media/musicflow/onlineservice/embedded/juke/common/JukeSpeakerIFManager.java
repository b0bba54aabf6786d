/*
 * Turns track metadata into audio items and hands them to the shared media play service or to the
 * hosting activity. Every queue and play path goes through convertTrack, which reads the account
 * manager's access and refresh tokens at the moment of conversion, so each item keeps the tokens
 * held at that time. convertRadioTrack builds the item without tokens and only returns it. Track
 * lengths arrive in seconds and are stored in milliseconds.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.common;

import android.net.Uri;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.JukeTokenItem;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Juke interface manager for speaker.
 */
public class JukeSpeakerIFManager {

    public static void addToQueue(final JukeTrack track) {
        AudioItem audioItem = convertTrack(track);
        MediaBaseActivity.getMediaPlayService().addLast(audioItem);
    }

    public static void addToQueue(final List<JukeTrack> tracks) {
        List<AudioItem> audioItemList = convertTrackList(tracks);
        MediaBaseActivity.getMediaPlayService().addLast(audioItemList);
    }

    public static AudioItem convertRadioTrack(final JukeTrack track) {
        // The length is multiplied by 1000, so a 215-second track becomes 215000 ms. Unlike
        // convertTrack, no access or refresh token is passed.
        return new JukeTokenItem(
                track.getName(),
                track.getArtistName(),
                Uri.parse(track.getPlayTrackUrl()),
                Uri.parse(track.getThumbnailUrl()),
                track.getId(),
                track.getAlbumName(),
                (track.getLengthInSeconds()) * 1000
        );
    }

    private static AudioItem convertTrack(final JukeTrack track) {
        return new JukeTokenItem(
                track.getName(),
                track.getArtistName(),
                Uri.parse(track.getPlayTrackUrl()),
                Uri.parse(track.getThumbnailUrl()),
                track.getId(),
                track.getAlbumName(),
                (track.getLengthInSeconds()) * 1000,
                JukeAccountManager.getInstance().getAccessToken(),
                JukeAccountManager.getInstance().getRefreshToken()
        );
    }

    private static List<AudioItem> convertTrackList(final List<JukeTrack> list) {
        // Conversion keeps the input order, so an index into the input list also selects the same
        // track in the result.
        List<AudioItem> audioItemList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            audioItemList.add(convertTrack(list.get(i)));
        }
        return audioItemList;
    }

    public static void playNext(final JukeTrack track) {
        AudioItem audioItem = convertTrack(track);
        MediaBaseActivity.getMediaPlayService().addNext(audioItem);
    }

    /**
     * The position indexes the converted list, which has the same order as tracks. The fragment's
     * activity is cast to MediaBaseActivity to start playback.
     */
    public static void playTracks(final EmbeddedBaseFragment fragment, final List<JukeTrack> tracks, final int position) {
        List<AudioItem> audioItemList = convertTrackList(tracks);
        ((MediaBaseActivity) fragment.getActivity()).playTrack(audioItemList, position);
    }
}
