/*
 * Holds one audio track's metadata and converts it for parceling, sorting and streaming. An item
 * is filled from constructor arguments, from a Parcel, or by looking up its id in the device's
 * MediaStore audio table, which needs storage permission. Its data URI is either a local path or
 * an http URL on port 8192 ending in "audio-item-<server uuid>-<id>". parseIdFromUrl reads the id
 * back out of that URL form, and resolveArtUri and resolveUpnpUrl both depend on it. getStreamUrl
 * and getArtUrl build URLs of that form from the local IP address and MediaLibraryServer's uuid.
 */
package com.lge.media.musicflow.common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.library.item.JukeTokenItem;
import com.lge.media.musicflow.library.item.TrackIdItem;
import com.lge.media.musicflow.server.MediaLibraryServer;
import com.lge.media.musicflow.upnp.MediaNode;
import com.lge.media.musicflow.upnp.MediaNodeRegistry;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.PermissionUtils;

import java.net.InetAddress;
import java.util.List;

public class AudioItem extends MediaItem implements Comparable<AudioItem> {
    private static final String logTag = AudioItem.class.getSimpleName();

    /**
     * Column list for MediaStore audio queries; callers reading a cursor by position depend on
     * this order.
     */
    public static final String[] projection = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE
    };

    /**
     * Same columns as projection, plus the album art column as a tenth entry.
     */
    @SuppressWarnings("deprecation")
    public static final String[] projectionWithArt = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Albums.ALBUM_ART
    };

    /**
     * Rebuilds items through the Parcel constructor, so the read order there must match
     * writeToParcel.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
    /**
     * Base URI for album art; albumArtUri appends an album id to it.
     */
    private static final Uri albumArtBaseUri = Uri.parse("content://media/external/audio/albumart");
    protected Uri artUri = null;
    protected String artist = "";
    protected String album = "";
    protected long duration = 0;
    /**
     * An album id of -1 (and also -2 in albumArtUri) means there is no album, so no art URI is
     * produced.
     */
    protected long albumId = -1;
    protected Uri dataUri = null;
    protected long size = 0;
    protected String mimeType = "";
    /**
     * The media type and sub type are compared with plain numbers in isSupportedType and copyOf;
     * the sub type picks which subclass copyOf builds.
     */
    protected int mediaType = 0;
    protected int mediaSubType = 0;
    /**
     * Only setIndex changes this; it is not parceled or passed on by the copy constructor, so
     * copies and unparceled items start at 0.
     */
    protected int index = 0;

    protected AudioItem() {
    }

    protected AudioItem(long mediaId, String title) {
        super(mediaId, title);
    }

    public AudioItem(long mediaId, String title, String album, Uri artUri, String artist, long duration, long albumId,
                     Uri dataUri, long size, String mimeType) {
        super(mediaId, title);
        this.album = album;
        this.artUri = artUri;
        this.artist = artist;
        this.duration = duration;
        this.albumId = albumId;
        this.dataUri = dataUri;
        this.size = size;
        this.mimeType = mimeType;
    }

    public AudioItem(long mediaId, String title, String album, Uri artUri, String artist, long duration, long albumId,
                     Uri dataUri, long size, String mimeType, int mediaType, int mediaSubType) {
        super(mediaId, title);
        this.album = album;
        this.artUri = artUri;
        this.artist = artist;
        this.duration = duration;
        this.albumId = albumId;
        this.dataUri = dataUri;
        this.size = size;
        this.mimeType = mimeType;
        this.mediaType = mediaType;
        this.mediaSubType = mediaSubType;
    }

    /**
     * Fills the fields from MediaStore first, then falls back to art derived from the loaded album
     * id when no art URI is given.
     */
    public AudioItem(Context context, long mediaId, Uri artUri) {
        loadById(context, mediaId);

        this.artUri = (artUri == null) ? albumArtUri(this.albumId) : artUri;
    }

    /**
     * The URI's last path segment is taken as the media id, for example a URI ending in "/57"
     * loads id 57.
     */
    public AudioItem(Context context, Uri uri) {
        loadFromUri(context, uri);

        // The art URI is always derived from the album id.
        this.artUri = albumArtUri(this.albumId);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, starting with the
     * superclass part.
     */
    protected AudioItem(Parcel in) {
        super(in);

        this.album = in.readString();
        this.artist = in.readString();

        // writeToParcel stores a null URI as an empty string, so an empty string here becomes null
        // again.
        String artUriString = in.readString();
        if (!artUriString.isEmpty()) {
            this.artUri = Uri.parse(artUriString);
        } else {
            this.artUri = null;
        }

        this.duration = in.readLong();
        this.albumId = in.readLong();

        String dataUriString = in.readString();
        this.dataUri = (!dataUriString.isEmpty()) ? Uri.parse(dataUriString) : null;

        this.size = in.readLong();
        this.mimeType = in.readString();

        this.mediaType = in.readInt();
        this.mediaSubType = in.readInt();
    }

    /**
     * Uri objects are shared with the source item, and the index is not copied.
     */
    public AudioItem(AudioItem that) {
        this(that.mediaId, that.title, that.album, that.artUri, that.artist, that.duration, that.albumId,
                that.dataUri, that.size, that.mimeType, that.mediaType, that.mediaSubType);
    }

    public static Uri albumArtUri(long albumId) {
        return (albumId != -1 && albumId != -2) ?
                ContentUris.withAppendedId(albumArtBaseUri, albumId) : null;
    }

    /**
     * Sentinel item with id -1 and no data URI; compareById(null) returns 0 for such an item.
     */
    public static AudioItem empty() {
        return new AudioItem(-1, "", "", null, "", 0, -1, null, 0, "");
    }

    /**
     * Without storage permission, or if the query returns a null cursor, nothing is loaded and the
     * fields keep their current values. Size, MIME type and media type are never set here.
     */
    private void loadById(Context context, long mediaId) {
        if (PermissionUtils.hasStoragePermission(context)) {
            Cursor cursor = context.getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.ALBUM_ID,
                                    MediaStore.Audio.Media.DATA,
                                    MediaStore.Audio.Media.ARTIST,
                                    MediaStore.Audio.Media.DURATION,
                                    MediaStore.Audio.Media.ALBUM},
                            MediaStore.Audio.Media._ID + "=?",
                            new String[]{Long.toString(mediaId)}, null);

            if (cursor != null) {
                // Only the first matching row is read, and the id used is the one requested.
                if (cursor.moveToFirst()) {
                    this.mediaId = mediaId;
                    this.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    this.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    this.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    this.duration = cursor.getLong(cursor.getColumnIndex(
                            MediaStore.Audio.Media.DURATION));
                    this.albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    this.dataUri = Uri.parse(cursor.getString(cursor.getColumnIndex(
                            MediaStore.Audio.Media.DATA)));
                } else {  // nothing found, make it as invalid audio item.
                    // No row matched, so the item is reset to the same invalid state as empty():
                    // id -1 and album id -1.
                    this.mediaId = -1;
                    this.album = "";
                    this.title = "";
                    this.artist = "";
                    this.duration = 0;
                    this.albumId = -1;
                }

                // The cursor is closed on both the match and no-match paths.
                cursor.close();
            }
        }
    }

    /**
     * If the last segment is not a number, the stack trace is printed and the item keeps its
     * default field values.
     */
    private void loadFromUri(Context context, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        try {
            long mediaId = Long.parseLong(pathSegments.get(pathSegments.size() - 1));
            loadById(context, mediaId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only media type 1 with sub type 2 or 7 counts as supported.
     */
    public static boolean isSupportedType(int mediaType, int mediaSubType) {
        return ((mediaType == 1)
                && (mediaSubType == 2 || mediaSubType == 7));
    }

    /**
     * Checks that both lists hold the same items in the same order, using compareById on each
     * pair. A null list gives false, even when both are null.
     */
    public static boolean sameItems(List<AudioItem> list1, List<AudioItem> list2) {
        if (list1 == null || list2 == null || list1.size() != list2.size()) {
            return false;
        }

        for (int i = 0; i < list1.size(); i++) {
            if (list1.get(i).compareById(list2.get(i)) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * A sub type of 1, 3, 4 or 6 must match the runtime class, or the cast throws
     * ClassCastException. Other items are copied as a plain AudioItem.
     */
    public static AudioItem copyOf(AudioItem item) {
        // The result stays null until one of the sub type branches creates a copy.
        AudioItem deepCopy = null;

        if (item == null) {
            return null;
        }

        // Audio items with a known sub type are copied as their own subclass.
        if (item.getMediaType() == 1) {
            int subType = item.getMediaSubType();

            if (subType == 1) {
                deepCopy = new com.lge.media.musicflow.library.item.AudioItem((com.lge.media.musicflow.library.item.AudioItem) item);
            } else if (subType == 3) {
                deepCopy = new TrackIdItem((TrackIdItem) item);
            } else if (subType == 6) {
                deepCopy = new JukeTokenItem((JukeTokenItem) item);
            } else if (subType == 4) {
                deepCopy = new AlbumArtItem((AlbumArtItem) item);
            }
        }

        // Any other media type or sub type, including 2 and 7, is copied as a plain AudioItem and
        // keeps only the base fields.
        if (deepCopy == null) {
            deepCopy = new AudioItem(item);
        }

        return deepCopy;
    }

    /**
     * Ids decide when either side has a non-negative id. Two negative ids fall back to the data
     * URI, and an item without a URI sorts after one that has it. For example, ids 5 and -1 give
     * 1.
     */
    public int compareById(AudioItem that) {
        if (that == null) {
            // A null argument counts as equal only to an item with a negative id and no data URI;
            // any other item sorts before null.
            return ((this.mediaId < 0) && (this.dataUri == null || this.dataUri.toString().isEmpty())) ? 0 : -1;
        }

        if (this.mediaId >= 0 || that.getMediaId() >= 0) {
            return Long.valueOf(this.mediaId).compareTo(that.getMediaId()); // just compare media id
        }

        // Compare dataUri if both media ids are negative.

        if (this.dataUri == null || this.dataUri.toString().isEmpty()) {
            return 1;
        }

        if (that.getDataUri() == null || that.getDataUri().toString().isEmpty()) {
            return -1;
        }

        // Both ids are negative and both URIs are present, so the URIs decide the order.
        return this.dataUri.compareTo(that.getDataUri());
    }

    /**
     * Starts from the stored art URI. It is replaced only for an http data URI whose id can be
     * parsed and whose row is found in MediaStore; then the art comes from that row's album id.
     */
    public Uri resolveArtUri(Context context, InetAddress localAddr) {
        Uri resolvedUri = this.artUri;

        if (this.dataUri != null) {
            long mediaId = -1;

            String url = this.dataUri.toString();

            // parseIdFromUrl returns the stored media id whenever it is not -1, so the URL is
            // parsed only for items without an id.
            if ((mediaId = parseIdFromUrl(localAddr)) != -1) {
                if (url.startsWith("http")
                        && (PermissionUtils.hasStoragePermission(context))) {
                    Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                    Cursor cursor = context.getContentResolver().query(contentUri,
                            new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID},
                            MediaStore.Audio.Media._ID + " = ?",
                            new String[]{String.valueOf(mediaId)},
                            null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            resolvedUri = albumArtUri(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                        }

                        cursor.close();
                    }
                }
            }
        }

        // The chosen URI, which may still be null, is passed to AlbumArtUtils for conversion.
        return AlbumArtUtils.toFileUri(context, resolvedUri);
    }

    /**
     * An http art URI is returned as it is. Any other non-null art URI is turned into a server URL
     * keyed by album id. Without an art URI the result is an empty string.
     */
    public String getArtUrl(Context context) {
        if (this.artUri != null) {
            String url = this.artUri.toString();

            if (url.startsWith("http")) {
                return url;
            }

            String hostAddr = DeviceUtils.getLocalIpAddress();
            String serverUuid = MediaLibraryServer.getServerUuid();

            while (true) {
                url = "http://" + hostAddr + ":8192/" + "image-item"
                        + "-" + serverUuid
                        + "-" + this.albumId;
                break;
            }

            return url;
        }

        return "";
    }

    /**
     * A non-http data URI is returned as the local path. An http URL is mapped to a registered
     * node key, and null is returned when it cannot be mapped.
     */
    public String resolveUpnpUrl(InetAddress localAddr) {
        if (dataUri == null) {
            return null;
        }

        String url = dataUri.toString();
        // a local media item returns its own path.
        if (!url.startsWith("http")) {
            return url;
        }

        // A negative result means the URL is not on this device's server, or its id could not be
        // read.
        long id = parseIdFromUrl(localAddr);
        if (id < 0) {
            return null;
        }

        String serverUuid = MediaLibraryServer.getServerUuid();
        // The key has the same form as the stream path built by getStreamUrl.
        String registryKey = "audio-item-" + serverUuid + "-" + id;

        MediaNode node = MediaNodeRegistry.find(registryKey);

        if (node != null) {
            return node.getItemKey();
        }

        return null;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDataUri(String uri) {
        this.dataUri = Uri.parse(uri);
    }

    public long parseIdFromUrl(InetAddress localAddr) {
        if (localAddr == null) {
            // this is an error case!
            return -1;
        }

        if (this.mediaId != -1) {
            return this.mediaId;
        }

        if (this.dataUri == null) {
            return -1;
        }

        String url = this.dataUri.toString();
        if (url.startsWith("http")) {
            // URLs that do not contain this device's address with port 8192 belong to another
            // server, so -1 is returned.
            String devAddrPort = localAddr.getHostAddress() + ":8192";

            // check if testing address is on same or different device.
            if (!url.contains(devAddrPort)) {
                // totally different path!
                return -1;
            }

            String pathPrefix = "audio-item" + "-" + MediaLibraryServer.getServerUuid() + "-";
            // The last occurrence is used, so the id is whatever text follows the final prefix.
            int prefixPos = url.lastIndexOf(pathPrefix);
            long id = -1;

            if (prefixPos != -1) {
                try {
                    // Any text after the id, such as a query string, makes parsing fail and gives
                    // -1.
                    id = Long.parseLong(url.substring(prefixPos + pathPrefix.length()));
                } catch (NumberFormatException e) {
                    id = -1;
                    Log.e(logTag, "Media ID has wrong format.");
                }

                return id;
            }
        }

        return -1;
    }

    public Uri getArtUri() {
        return this.artUri;
    }

    public String getStreamUrl(Context context) {
        if (this.dataUri != null) {
            String url = this.dataUri.toString();

            if (url.startsWith("http")) {
                return url;
            }

            String hostAddr = DeviceUtils.getLocalIpAddress();
            String serverUuid = MediaLibraryServer.getServerUuid();

            while (true) {
                url = "http://" + hostAddr + ":8192/" + "audio-item"
                        + "-" + serverUuid
                        + "-" + this.mediaId;
                break;
            }

            return url;
        }

        return "";
    }

    public void setId(long id) {
        this.mediaId = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Uri getDataUri() {
        return this.dataUri;
    }

    /**
     * The natural order is compareById, so sorting places items without an id after those with
     * one, and null-safe comparisons behave as described there.
     */
    @Override
    public int compareTo(AudioItem that) {
        return compareById(that);
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Never returns null, because a MediaStore row can hold a null artist.
     */
    public String getArtist() {
        return artist == null ? "" : artist;
    }

    public String getAlbum() {
        return album == null ? "" : album;
    }

    public long getDuration() {
        return duration;
    }

    public long getAlbumId() {
        return this.albumId;
    }

    public int getMediaType() {
        return this.mediaType;
    }

    public int getMediaSubType() {
        return this.mediaSubType;
    }

    /**
     * Checks the type values currently stored, so an item is unsupported until markAsAudio and a
     * matching sub type are set.
     */
    public boolean isSupported() {
        return isSupportedType(this.mediaType, this.mediaSubType);
    }

    /**
     * Sets only the media type; the sub type is left unchanged.
     */
    public void markAsAudio() {
        this.mediaType = 1;
    }

    @Override
    public String toString() {
        return "Id: " + mediaId + ", Title:" + title + ", Artist: " + artist + ", Duration: " + duration;
    }

    /**
     * The field order here is the contract read back by the Parcel constructor; changing one side
     * requires changing the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.album);
        dest.writeString(this.artist);
        // A null URI is written as an empty string, because the reader treats an empty string as
        // null.
        dest.writeString(artUri != null ? artUri.toString() : "");
        dest.writeLong(this.duration);
        dest.writeLong(this.albumId);
        dest.writeString(this.dataUri != null ? this.dataUri.toString() : "");
        dest.writeLong(this.size);
        dest.writeString(this.mimeType);

        dest.writeInt(this.mediaType);
        dest.writeInt(this.mediaSubType);
    }
}
