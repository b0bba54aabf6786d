/*
 * Base class for ORMLite-stored playlist rows. The constructor copies an AudioItem's fields into
 * the columns, and toMediaItem rebuilds an AudioItem from them.
 */
package com.lge.media.musicflow.playlists;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.lge.media.musicflow.common.AudioItem;

public abstract class PlaylistTrack {
    /**
     * Generated by the database, so it stays 0 until the row is inserted. Being transient, Java
     * serialization skips it.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    protected transient long trackId;

    @DatabaseField(columnName = "media_id")
    protected long mediaId;
    @DatabaseField(columnName = "title", canBeNull = false)
    protected String title;
    @DatabaseField(columnName = "album")
    protected String album;
    @DatabaseField(columnName = "album_id")
    protected long albumId;
    @DatabaseField(columnName = "artist")
    protected String artist;
    @DatabaseField(columnName = "duration")
    protected long duration;
    @DatabaseField(columnName = "album_art")
    protected String albumArt;
    /**
     * The column refuses null, yet the constructor leaves this null when the item has no data URI,
     * so such a row cannot be inserted.
     */
    @DatabaseField(columnName = "data", canBeNull = false)
    protected String data;
    @DatabaseField(columnName = "size")
    protected long size;
    @DatabaseField(columnName = "mime_type")
    protected String mimeType;
    @DatabaseField(columnName = "source")
    protected int source;
    @DatabaseField(columnName = "cp_type")
    protected int cpType;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows.
     */
    protected PlaylistTrack() {
    }

    public PlaylistTrack(AudioItem mediaItem) {
        mediaId = mediaItem.getMediaId();
        title = mediaItem.getTitle();
        album = mediaItem.getAlbum();
        albumId = mediaItem.getAlbumId();
        artist = mediaItem.getArtist();
        duration = mediaItem.getDuration();
        // Art and data are stored as URI strings, and left null when the item has none.
        if (mediaItem.getArtUri() != null) {
            albumArt = mediaItem.getArtUri().toString();
        }
        if (mediaItem.getDataUri() != null) {
            data = mediaItem.getDataUri().toString();
        }
        size = mediaItem.getSize();
        mimeType = mediaItem.getMimeType();
        source = mediaItem.getMediaType();
        cpType = mediaItem.getMediaSubType();
    }

    public long getTrackId() {
        return trackId;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public AudioItem toMediaItem() {
        AudioItem audioItem;
        // Source 1 keeps source and cpType and uses -1 as the media id. Other sources use the
        // stored media id and the shorter constructor. A missing album art becomes an empty URI.
        if (source == 1) {
            audioItem = new AudioItem(-1, title, album, Uri.parse(albumArt != null ? albumArt : ""), artist, duration, albumId, Uri.parse(data), size, mimeType, source, cpType);
        } else {
            audioItem = new AudioItem(mediaId, title, album, Uri.parse(albumArt != null ? albumArt : ""), artist, duration, albumId, Uri.parse(data), size, mimeType);
        }

        return audioItem;
    }
}
