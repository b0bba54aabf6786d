package com.lge.media.musicflow.route.model;

/**
 * Reply of MUSIC_INDEX_UPDATE_INFO_REQ; only the result is read.
 */
public class MusicIndexUpdateInfoResponse extends MultiroomResponse<MusicIndexUpdateInfoResponse.Data> {
    class Data {
    }
}
