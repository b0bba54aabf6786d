/*
 * Plain track item with media type 1, sub type 0, album id -1, size 0 and an empty MIME type, with
 * no fields or overrides of its own.
 */
package com.lge.media.musicflow.library.item;

import android.net.Uri;

import com.lge.media.musicflow.common.AudioItem;

public class BasicItem extends AudioItem {
    public BasicItem(String title, String album, Uri artUri, String artist, long duration, Uri dataUri) {
        super(-1, title);
        this.album = album;
        this.artUri = artUri;
        this.artist = artist;
        this.duration = duration;
        this.albumId = -1L;
        this.dataUri = dataUri;
        this.size = 0;
        this.mimeType = "";
        this.mediaType = 1;
        this.mediaSubType = 0;
    }

}
