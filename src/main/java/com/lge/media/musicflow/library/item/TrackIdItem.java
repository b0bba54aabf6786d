/*
 * Audio item with media type 1 and sub type 3 that carries a track id plus a second set of
 * metadata: title3, artist2, album2, genre, year and composer. The 13-argument constructor keeps
 * dataUri and trackId in step through a "/TRACKID/" marker, and the copy constructor goes through
 * it. writeToParcel appends the seven string fields after the base ones.
 */
package com.lge.media.musicflow.library.item;

import android.net.Uri;
import android.os.Parcel;

import com.lge.media.musicflow.common.AudioItem;

public class TrackIdItem extends AudioItem {
    private String title3 = "";
    private String artist2 = "";
    private String album2 = "";
    private String genre = "";
    private String trackId = "";
    private String year = "";
    private String composer = "";

    public TrackIdItem(TrackIdItem item) {
        // Passes getDataUri(), which already holds the marker, so the copy re-reads the track id
        // from the URI instead of appending it again.
        this(
                item.getTitle(),
                item.getAlbum(),
                item.getArtUri(),
                item.getArtist(),
                item.getDuration(),
                item.getTitle3(),
                item.getArtist2(),
                item.getAlbum2(),
                item.getGenre(),
                item.getTrackId(),
                item.getYear(),
                item.getComposer(),
                item.getDataUri()
        );
    }

    /**
     * Stores trackId as given and leaves dataUri untouched, so the URI need not contain the
     * marker.
     */
    public TrackIdItem(String title, String album, Uri artUri, String artist, long duration, Uri dataUri, String trackId) {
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
        this.mediaSubType = 3;
        this.trackId = trackId;
    }

    public TrackIdItem(String title, String album, Uri artUri, String artist, long duration, String title3, String artist2, String album2, String genre, String
            trackId, String year, String composer, Uri dataUri) {
        super(-1, title);
        this.album = album;
        this.artUri = artUri;
        this.artist = artist;
        this.duration = duration;
        this.mediaType = 1;
        this.mediaSubType = 3;

        this.title3 = title3;
        this.artist2 = artist2;
        this.album2 = album2;
        this.genre = genre;
        this.trackId = trackId;
        this.year = year;
        this.composer = composer;
        //dataUri에 /TRACKID/가 없으면 trackId를 붙여줌
        if (dataUri.toString().contains("/TRACKID/")) {
            this.dataUri = dataUri;
            String articles[] = dataUri.toString().split("/TRACKID/");
            if (articles.length > 1) {
                this.trackId = articles[1];
            }
        } else {
            this.dataUri = Uri.parse(dataUri.toString() + "/TRACKID/" + trackId);
        }

    }

    public String getTitle3() {
        return title3;
    }

    public String getArtist2() {
        return artist2;
    }

    public String getAlbum2() {
        return album2;
    }

    public String getGenre() {
        return genre;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getYear() {
        return year;
    }

    public String getComposer() {
        return composer;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(title3);
        parcel.writeString(artist2);
        parcel.writeString(album2);
        parcel.writeString(genre);
        parcel.writeString(trackId);
        parcel.writeString(year);
        parcel.writeString(composer);
    }
}
