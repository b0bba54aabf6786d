package com.lge.media.musicflow.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * An artist of the MediaStore with the artwork of one of its albums.
 */
public class Artist extends MediaItem {

    public static final String[] ARTIST_PROJECTION = new String[]{
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };

    /**
     * Columns of an artist's albums before Android Q: the album art path, ordered by "maxyear".
     */
    @SuppressWarnings("deprecation")
    public static final String[] ALBUM_PROJECTION = new String[]{
            MediaStore.Audio.Artists.Albums.ALBUM_ART,
            MediaStore.Audio.Artists.Albums.LAST_YEAR
    };

    /**
     * Columns of an artist's albums from Android Q on: the album id the art URI is built from.
     */
    public static final String[] YEAR_PROJECTION = new String[]{
            MediaStore.Audio.Artists.Albums.ALBUM_ID,
            MediaStore.Audio.Artists.Albums.LAST_YEAR
    };

    public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    private Uri artwork = null;

    public Artist(long mediaId, String title, Uri artwork) {
        super(mediaId, title);
        this.artwork = artwork;
    }

    protected Artist(Parcel in) {
        super(in);
        this.artwork = in.readParcelable(Uri.class.getClassLoader());
    }

    public Uri getArtwork() {
        return artwork;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.artwork, flags);
    }
}
