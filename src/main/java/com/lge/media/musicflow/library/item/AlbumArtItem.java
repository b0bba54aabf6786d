/*
 * Audio item with media type 1 and sub type 4 that adds a subtitle, station id, content id, width,
 * height and index to the base track fields. Both art accessors wrap the stored artUri,
 * percent-encoded, as the img parameter of an image-scaling URL, so callers never get the raw art
 * address back. writeToParcel appends the extra fields after the base ones.
 */
package com.lge.media.musicflow.library.item;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.lge.media.musicflow.common.AudioItem;

import java.net.InetAddress;

public class AlbumArtItem extends AudioItem {
    private String subtitle = "";
    private String stationId = "";
    private long contentId;
    private int width;
    private int height;
    private int index2;

    /**
     * Leaves every field at its default, with subtitle and stationId as "".
     */
    protected AlbumArtItem() {
    }

    /**
     * Copies through the 13-argument constructor, so the Uri and String references are shared with
     * the source rather than cloned.
     */
    public AlbumArtItem(AlbumArtItem that) {
        this(that.title, that.album, that.artUri, that.artist, that.duration, that.dataUri, that.subtitle,
                that.index2, that.mediaSubType, that.stationId, that.contentId, that.width, that.height);
    }

    public AlbumArtItem(String title, String album, Uri artUri, String artist, long duration, Uri dataUri, String subtitle) {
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
        this.mediaSubType = 4;

        // This constructor leaves stationId "", contentId 0 and width, height and index 0.
        this.subtitle = subtitle;
    }

    /**
     * Sets every extra field from its arguments; a null subtitle or stationId replaces the ""
     * default.
     */
    public AlbumArtItem(String title, String album, Uri artUri, String artist, long duration, Uri dataUri, String subtitle, int index, int subType, String stationId, long contentId, int width, int height) {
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
        this.mediaSubType = 4;

        this.subtitle = subtitle;
        this.index2 = index;
        this.stationId = stationId;
        this.contentId = contentId;
        this.width = width;
        this.height = height;
    }


    @Override
    public Uri resolveArtUri(Context context, InetAddress address) {
        // Thumbnail form: the encoded artUri is appended as the img parameter with width 100.
        return Uri.parse("http://img.iheart.com/api/imscale?w=100&img=" + Uri.encode(String.valueOf(this.artUri)));
    }

    @Override
    public Uri getArtUri() {
        return Uri.parse("http://img.iheart.com/api/imscale?w=400&img=" + Uri.encode(String.valueOf(this.artUri)));
    }

    public String getStationId() {
        return stationId;
    }

    public long getContentId() {
        return contentId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
    /**
     * Returns index2, which only the 13-argument constructor sets; otherwise it stays 0.
     */
    public int getIndex(){
        return index2;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields go after the base fields in this order: subtitle, stationId, contentId, width,
        // height, index2. Any reader must use the same order.
        super.writeToParcel(parcel, flags);
        parcel.writeString(subtitle);
        parcel.writeString(stationId);
        parcel.writeLong(contentId);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(index2);
    }
}
