/*
 * Track item with media type 0 and sub type 0 that keeps a real album id, size and MIME type, plus
 * a visibility flag taken from its key type.
 */
package com.lge.media.musicflow.library.item;

import android.net.Uri;

import com.lge.media.musicflow.common.AudioItem;

public class LocalTrackItem extends AudioItem {
    private boolean visible = false;
    /**
     * A cursor built from this projection returns its columns in this order.
     */
    public static final String [] PROJECTION = new String []{
            "_id",
            "title",
            "artist",
            "duration",
            "album",
            "album_id",
            "_data",
            "_size",
            "mime_type",
            "album_art",
            "key_type"
    };

    public LocalTrackItem(String title, String album, Uri artUri, String artist, long duration, long albumId, Uri dataUri, long size, String mimeType, int keyType) {
        super(-1, title);
        this.album = album;
        this.artUri = artUri;
        this.artist = artist;
        this.duration = duration;
        this.albumId = albumId;
        this.dataUri = dataUri;
        this.size =size;
        this.mimeType = mimeType;
        this.mediaType = 0;
        this.mediaSubType = 0;
        // Only keyType 0 makes the track visible; any other value, such as 1, hides it.
        this.visible = keyType ==0;

    }

    public boolean isVisible(){
        return visible;
    }
}
