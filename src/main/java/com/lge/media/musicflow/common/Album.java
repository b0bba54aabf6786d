/*
 * MediaStore album model holding the artist, cover art URI, song count and the AudioItem tracks,
 * which setItems can replace once they are loaded. It parcels MediaItem's id and title first, then
 * artist, items, cover art and song count. The Parcel constructor reads them back in that same
 * order, so both sides must change together.
 */
package com.lge.media.musicflow.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * An album of the MediaStore with its tracks (filled once they are loaded).
 */
public class Album extends MediaItem implements MediaItem.HasItems {

    /**
     * Columns an albums cursor is queried with; ALBUM_ART is deprecated in newer MediaStore APIs,
     * which is why the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    public static final String[] PROJECTION = new String[]{
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.ALBUM_ART,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS
    };

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    private String artist = "";
    private List<AudioItem> items = new ArrayList<>();
    private Uri coverArt = null;
    private int songCount = 0;

    public Album(long mediaId, String title, String artist, List<AudioItem> items, Uri coverArt, int songCount) {
        super(mediaId, title);
        this.artist = artist;
        this.items = items;
        this.coverArt = coverArt;
        this.songCount = songCount;
    }

    protected Album(Parcel in) {
        super(in);
        this.artist = in.readString();
        // The tracks come back as a new list built with AudioItem.CREATOR, matching the
        // writeTypedList call in writeToParcel.
        this.items = in.createTypedArrayList(AudioItem.CREATOR);
        this.coverArt = in.readParcelable(Uri.class.getClassLoader());
        this.songCount = in.readInt();
    }

    public String getArtist() {
        return artist;
    }

    @Override
    public List<AudioItem> getItems() {
        return items;
    }

    public void setItems(List<AudioItem> items) {
        this.items = items;
    }

    public Uri getCoverArt() {
        return coverArt;
    }

    public int getSongCount() {
        return songCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.artist);
        dest.writeTypedList(this.items);
        // The cover art is written as a Parcelable with the caller's flags; a null URI is written
        // as a null marker and read back as null.
        dest.writeParcelable(this.coverArt, flags);
        dest.writeInt(this.songCount);
    }
}
