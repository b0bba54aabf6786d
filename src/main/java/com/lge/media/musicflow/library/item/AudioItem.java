/*
 * Art lookups append a size=500 query to the stored artUri, and resolveArtUri returns that same
 * URI without using the context or address.
 */
package com.lge.media.musicflow.library.item;

import android.content.Context;
import android.net.Uri;

import java.net.InetAddress;

/**
 * Item with media type 1 and sub type 1 that keeps the contents provider's track id in cpTrackId;
 * the inherited size is always 0.
 */
public class AudioItem extends com.lge.media.musicflow.common.AudioItem {

    private long cpTrackId;

    public AudioItem(AudioItem audioItem) {
        // Reads the artUri field directly rather than getArtUri(), which would give the copy a
        // second "?size=500".
        this(
                audioItem.getTitle(),
                audioItem.getAlbum(),
                audioItem.artUri,
                audioItem.getArtist(),
                audioItem.getDuration(),
                audioItem.getDataUri(),
                audioItem.getCpTrackId()
        );
    }

    public AudioItem(
            String title,
            String album,
            Uri artUri,
            String artist,
            long duration,
            Uri dataUri,
            long cpTrackId
    ) {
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
        this.mediaSubType = 1;
        this.cpTrackId = cpTrackId;
    }

    @Override
    public Uri getArtUri() {
        return Uri.parse(artUri + "?size=500");
    }

    @Override
    public Uri resolveArtUri(Context context, InetAddress address) {
        return getArtUri();
    }

    /**
     * Returns the id passed at construction; no setter changes it.
     */
    public long getCpTrackId() {
        return cpTrackId;
    }

}
