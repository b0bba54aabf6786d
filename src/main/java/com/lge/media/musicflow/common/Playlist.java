/*
 * Header model for a list of tracks, such as one folder: artwork, file path and track count on top
 * of MediaItem's id and title. writeToParcel appends these three fields after MediaItem's own.
 */
package com.lge.media.musicflow.common;

import android.net.Uri;
import android.os.Parcel;

/**
 * A list of tracks shown under a header: its artwork, path and number of tracks.
 */
public class Playlist extends MediaItem {
    private Uri artwork = null;
    private String path = "";
    private int itemCount = 0;

    public Playlist(long mediaId, String title, Uri artwork, String path, int itemCount) {
        super(mediaId, title);
        this.artwork = artwork;
        this.path = path;
        this.itemCount = itemCount;
    }

    public Uri getArtwork() {
        return artwork;
    }

    public String getPath() {
        return path;
    }

    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null artwork is written as a null marker.
        dest.writeParcelable(this.artwork, flags);
        dest.writeString(this.path);
        dest.writeInt(this.itemCount);
    }
}
