/*
 * Publishes the device's music as a UPnP media server directory and keeps that directory current.
 * The constructor derives a device UUID and creates the shared MediaServerDevice once. startServer
 * then runs a one-off library thread that reads genres and, on the first start or after a failed
 * load, rescans every track into pendingTracks and trackAlbumIds. That thread then rebuilds the
 * audio container "2" and the image container "3" under root "0" in MediaNodeRegistry. A
 * ContentObserver flags reloads for a low-priority refresh thread, which polls every two seconds
 * and adds only tracks whose date_modified exceeds lastModified. Most state is static and outlives
 * instances: stop sets a flag that the loops poll, joins both threads and stops the device, and
 * resetState also clears the registry and caches so that the next startServer does a full rescan.
 */
package com.lge.media.musicflow.server;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.lge.media.musicflow.upnp.MediaNode;
import com.lge.media.musicflow.upnp.MediaNodeRegistry;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.util.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Icon;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DIDLObject.Property.UPNP.ALBUM_ART_URI;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.util.MimeType;

/**
 * Provides convenience methods for starting and stopping a local UPnP
 * MediaServer device which exports any music files found on the device.
 *
 */
public class MediaLibraryServer {
    /**
     * Shared by all instances: only the first constructor that finds it null creates it, and stop
     * sets it back to null, which is what isRunning reports.
     */
    private static MediaServerDevice device = null;

    /**
     * Keyed by MediaStore audio id, holding the track object and its canonical file path. Both
     * loaders fill it, and the container builders read it on every rebuild. It is concurrent
     * because the library thread and the refresh thread both write to it.
     */
    private static Map<Long, Pair<MusicTrack, String>> pendingTracks = new ConcurrentHashMap<>();
    /**
     * Album id to its art item, so every track of one album reuses a single ImageItem. Only
     * buildImageContainer reads or writes it.
     */
    private static Map<Long, ImageItem> albumArtItems = new HashMap<>();
    // track id -> album id
    private static Map<Long, Long> trackAlbumIds = new ConcurrentHashMap<>();
    // track id -> genre
    private static Map<Long, String> trackGenres = new ConcurrentHashMap<>();
    /**
     * Highest date_modified seen by either scan. loadNewTracks selects only rows newer than it, so
     * after a scan that saw 1700 the next one asks for date_modified > 1700.
     */
    private static long lastModified = 0;
    private static UUID serverUuid;

    /**
     * Base HTTP address of the server. It is empty until the first startServer; a later change of
     * address, such as a new IP, triggers a container rebuild.
     */
    private static String baseUrl = "";
    private static final String[] TRACK_COLUMNS = {"_id", "title", "_data", "artist", "mime_type", "_size", "duration", "album",
            "track", "album_id", "date_modified"};
    private static final String[] GENRE_COLUMNS = {"_id", "name"};
    private static final String[] MEMBER_COLUMNS = {"_id"};
    private static ContentObserver mediaObserver = null;
    private LibraryRefreshThread refreshThread;
    /**
     * Set when a load hit a SecurityException, so the next startServer does a full rescan even if
     * the address is unchanged.
     */
    private static volatile boolean needsRebuild = false;
    /**
     * Polled by the refresh loop, the incremental scan and the image build so they end early.
     * Nothing resets it, so an instance stays stopped once it is set.
     */
    private volatile boolean stopRequested;
    private Thread libraryThread;

    /**
     * The UUID is recomputed on every construction, but the device is built only when none exists.
     * If loadIcon fails, the device gets a null icon. A ValidationException leaves device null,
     * yet the server threads are still started.
     */
    protected MediaLibraryServer(final Context context) {
        serverUuid = computeDeviceUuid(context);
        if (device == null) {
            try {
                Icon icon = loadIcon(context);
                device = new MediaServerDevice(serverUuid, icon);
            } catch (ValidationException ex) {
                ex.printStackTrace();
            }
        }
        startServer(context);
    }

    /**
     * On IOException the path is returned unchanged rather than failing the scan.
     */
    private String toCanonicalPath(String path) {
        try {
            path = new File(path).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Splits a raw type such as "audio/mpeg" into "audio" and "mpeg". The slash must be neither
     * the first nor the last character; otherwise, as with "mpeg" or null, the default type is
     * used with the raw string as its subtype.
     */
    private MimeType parseMimeType(final String rawMimeType, final String defaultType) {
        if (rawMimeType != null) {
            int pos = rawMimeType.indexOf('/');
            if (pos > 0 && pos < rawMimeType.length() - 1) {
                return new MimeType(rawMimeType.substring(0, pos), rawMimeType.substring(pos + 1));
            }
        }
        return new MimeType(defaultType, rawMimeType);
    }

    /**
     * Incremental scan, run by the refresh thread. Each new row is registered at once and also
     * appended to container "2" when that container exists.
     */
    private void loadNewTracks(final Context context, final UUID serverUuid, final String baseUrl) {
        if (context == null)
            return;

        // Initialize the Content Resolver to be used to locate music files.
        ContentResolver contentResolver = context.getContentResolver();

        // IS_MUSIC <> 0 keeps music rows only; the second argument is the lastModified watermark.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " <> ? AND " + MediaStore.Audio.Media.DATE_MODIFIED + " > ?";
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS, selection, new String[]{"0", Long.toString(lastModified)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Construct and register the tracks modified since the last scan.
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int trackColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
                int albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                int modifiedDateColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
                do {
                    long id = cursor.getLong(idColumn);
                    // Same id form as buildAudioContainer uses, so a track keeps its node id
                    // across rebuilds.
                    String rid = "audio-item-" + serverUuid + "-" + id;
                    String title = cursor.getString(titleColumn);
                    String artist = cursor.getString(artistColumn);
                    String filePath = toCanonicalPath(cursor.getString(pathColumn));
                    String rawMimeType = cursor.getString(mimeTypeColumn);
                    long size = cursor.getLong(sizeColumn);
                    long duration = cursor.getLong(durationColumn);
                    int trackNumber = DeviceUtils.extractHalf(cursor.getInt(trackColumn));
                    String album = cursor.getString(albumColumn);
                    long albumId = cursor.getLong(albumIdColumn);
                    long modifiedDate = cursor.getLong(modifiedDateColumn);
                    // The watermark advances before the registry check, so rows already listed
                    // still move it forward.
                    if (lastModified < modifiedDate) lastModified = modifiedDate;
                    // A track that is already registered is skipped, so changes to its metadata
                    // are not picked up here.
                    if (MediaNodeRegistry.contains(rid))
                        continue;

                    MimeType mimeType = parseMimeType(rawMimeType, "audio");

                    Res res = new Res(mimeType, size, MediaLibraryServer.baseUrl + "/" + rid);
                    // The duration is converted from milliseconds to whole seconds by integer
                    // division, so 215999 ms becomes 215 s.
                    res.setDuration(ModelUtil.toTimeString(duration / 1000));
                    // The parent id "2" is the audio container.
                    MusicTrack musicTrack = new MusicTrack(rid, "2", title, artist, album, new PersonWithRole(artist, "Performer"), res);
                    musicTrack.addProperty(new DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER(trackNumber));
                    // The number is stored twice: as the UPnP original track number and as the
                    // DC-namespace TrackNumberProperty.
                    musicTrack.addProperty(new TrackNumberProperty(trackNumber));

                    // Genre
                    if (trackGenres.containsKey(id))
                        musicTrack.addProperty(new DIDLObject.Property.UPNP.GENRE(trackGenres.get(id)));

                    // Art Uri
                    File file = AlbumArtUtils.getCachedArtFile(context, albumId);
                    String aid = "image-item-" + serverUuid + "-" + albumId;
                    // Art is attached only when the cache holds a non-empty file and no art node
                    // for this album is registered yet. Later new tracks of that album therefore
                    // get no ALBUM_ART_URI here until the next full rebuild.
                    if (file != null && file.length() > 0 && !MediaNodeRegistry.contains(aid)) {
                        ALBUM_ART_URI artUri = buildAlbumArtUri(baseUrl, serverUuid, albumId);
                        if (artUri != null)
                            musicTrack.addProperty(artUri);

                        Res artRes = new Res(new MimeType("image", "jpeg"), file.length(), baseUrl + "/image-item-" + albumId);
                        ImageItem imageItem = new ImageItem(String.valueOf(albumId), "3", "album_art-" + albumId, "", artRes);
                        Res firstRes = imageItem.getFirstResource();
                        if (firstRes != null) {
                            String filename = firstRes.getValue();
                            // Only the part after the last slash is kept, so ".../image-item-12"
                            // becomes "image-item-12".
                            firstRes.setValue(filename.substring(filename.lastIndexOf("/") + 1));
                            List<Res> resources = new ArrayList<>(1);
                            resources.add(firstRes);
                            imageItem.setResources(resources);
                        }
                        MediaNodeRegistry.register(aid, new MediaNode(aid, imageItem, file.getAbsolutePath()));
                    }
                    MediaNodeRegistry.register(rid, new MediaNode(rid, musicTrack, filePath));
                    // Kept for the next rebuild and listed in the audio container "2" now.
                    trackAlbumIds.put(id, albumId);
                    pendingTracks.put(id, new Pair<>(musicTrack, filePath));
                    // If the audio container does not exist yet, the track waits in pendingTracks
                    // for the next buildAudioContainer.
                    if (MediaNodeRegistry.contains("2")) {
                        Container audioContainer = MediaNodeRegistry.find("2").getContainer();
                        audioContainer.addItem(musicTrack);
                        audioContainer.setChildCount(audioContainer.getChildCount() + 1);
                    }
                } while (cursor.moveToNext() && !this.stopRequested);
            }
            cursor.close();
        }
    }

    /**
     * Creates container "2" under root "0", raises the root's child count and registers the
     * container, then lists every pending track in it. It expects clearContainers to have run
     * first, or "2" would appear twice under the root.
     */
    private void buildAudioContainer(final UUID serverUuid, final String baseUrl) {
        MediaNode root = MediaNodeRegistry.getRoot();
        Container audioContainer = new Container("2", "0", "Audio", "MusicFlow MediaServer", new DIDLObject.Class("object.container"), 0);
        audioContainer.setRestricted(true);
        audioContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        root.getContainer().addContainer(audioContainer);
        root.getContainer().setChildCount(root.getContainer().getChildCount() + 1);
        MediaNodeRegistry.register("2", new MediaNode("2", audioContainer));

        // Construct and add the list of tracks to the current audio container.
        for (Map.Entry<Long, Pair<MusicTrack, String>> kv : pendingTracks.entrySet()) {
            String aid = "audio-item-" + serverUuid + "-" + kv.getKey();
            MusicTrack musicTrack = kv.getValue().first;
            String path = kv.getValue().second;
            // Rewrites the stream URL with the current base, so tracks built under an earlier IP
            // point to the new address.
            musicTrack.getFirstResource().setValue(baseUrl + "/" + aid);

            DIDLObject.Property artRawProperty = musicTrack.getFirstProperty(ALBUM_ART_URI.class);
            if (artRawProperty != null) {
                // Keeps the last path segment of the old art URI and puts the new base in front of
                // it, so ".../image-item-<uuid>-12" becomes baseUrl + "/image-item-<uuid>-12". On
                // URISyntaxException, uri stays null and null is stored as the value.
                String artUri = ((URI) artRawProperty.getValue()).toString();
                URI uri = null;
                try {
                    uri = new URI(baseUrl + "/" + artUri.substring(artUri.lastIndexOf("/") + 1));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                artRawProperty.setValue(uri);
                musicTrack.replaceFirstProperty(artRawProperty);
            }

            audioContainer.addItem(musicTrack);
            audioContainer.setChildCount(audioContainer.getChildCount() + 1);
            MediaNodeRegistry.register(aid, new MediaNode(aid, musicTrack, path));
        }
    }

    /**
     * Full scan used by the library thread. It neither checks nor registers nodes and does not
     * attach art; it only fills pendingTracks and trackAlbumIds for the builders. Unlike
     * loadNewTracks, it does not poll stopRequested.
     */
    private void loadAllTracks(final Context context, final UUID serverUuid, final String baseUrl) {
        if (context == null)
            return;

        // Initialize the Content Resolver to be used to locate music files.
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS, MediaStore.Audio.Media.IS_MUSIC + " <>?", new String[]{"0"}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Construct the tracks and remember them for the audio container.
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int trackColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
                int albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                int modifiedDateColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
                do {
                    long id = cursor.getLong(idColumn);
                    String rid = "audio-item-" + serverUuid + "-" + id;
                    String title = cursor.getString(titleColumn);
                    String artist = cursor.getString(artistColumn);
                    String filePath = toCanonicalPath(cursor.getString(pathColumn));
                    String rawMimeType = cursor.getString(mimeTypeColumn);
                    long size = cursor.getLong(sizeColumn);
                    long duration = cursor.getLong(durationColumn);
                    int trackNumber = DeviceUtils.extractHalf(cursor.getInt(trackColumn));
                    String album = cursor.getString(albumColumn);
                    long albumId = cursor.getLong(albumIdColumn);
                    long modifiedDate = cursor.getLong(modifiedDateColumn);
                    if (lastModified < modifiedDate) lastModified = modifiedDate;

                    MimeType mimeType = parseMimeType(rawMimeType, "audio");

                    Res res = new Res(mimeType, size, baseUrl + "/" + rid);
                    res.setDuration(ModelUtil.toTimeString(duration / 1000));
                    MusicTrack musicTrack = new MusicTrack(rid, "2", title, artist, album, new PersonWithRole(artist, "Performer"), res);
                    musicTrack.addProperty(new DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER(trackNumber));
                    musicTrack.addProperty(new TrackNumberProperty(trackNumber));

                    // Genre
                    if (trackGenres.containsKey(id))
                        musicTrack.addProperty(new DIDLObject.Property.UPNP.GENRE(trackGenres.get(id)));

                    trackAlbumIds.put(id, albumId);
                    pendingTracks.put(id, new Pair<>(musicTrack, filePath));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public static boolean isRunning() {
        return device != null;
    }

    /**
     * Restores root "0" when it is missing, for example after resetState cleared the registry.
     * Passing the application context means the long-lived threads and the observer do not hold
     * the caller's context.
     */
    public static MediaLibraryServer create(Context context) {
        if (!MediaNodeRegistry.contains("0"))
            MediaNodeRegistry.restoreRoot();

        return new MediaLibraryServer(context.getApplicationContext());
    }

    /**
     * Returns an empty string before the first construction.
     */
    public static String getServerUuid() {
        return (serverUuid != null) ? serverUuid.toString() : "";
    }

    /**
     * Creates container "3" and adds one art item per album that has a non-empty cached file, and
     * it sets the ALBUM_ART_URI on each matching track. It must run after buildAudioContainer
     * because it reads the same pendingTracks objects.
     */
    private void buildImageContainer(final Context context, final UUID serverUuid, final String baseUrl) {
        MediaNode root = MediaNodeRegistry.getRoot();
        Container imageContainer = new Container("3", "0", "Image", "MusicFlow MediaServer", new DIDLObject.Class("object.container"), 0);
        imageContainer.setRestricted(true);
        imageContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        root.getContainer().addContainer(imageContainer);
        root.getContainer().setChildCount(root.getContainer().getChildCount() + 1);
        MediaNodeRegistry.register("3", new MediaNode("3", imageContainer));

        // Construct and add the album art items to the image container.
        for (long trackId : trackAlbumIds.keySet()) {
            if (this.stopRequested)
                break;

            Long albumId = trackAlbumIds.get(trackId);
            Pair<MusicTrack, String> pair = pendingTracks.get(trackId);
            // A track id without a pending entry, or with no album id, is skipped.
            if (pair == null || albumId == null)
                continue;
            MusicTrack track = pair.first;

            File file = AlbumArtUtils.getCachedArtFile(context, albumId);
            if (file == null || file.length() <= 0)
                continue;

            ALBUM_ART_URI artUri = buildAlbumArtUri(baseUrl, serverUuid, albumId);
            // replaceFirstProperty overwrites any art URI left from an earlier pass instead of
            // adding a second one.
            if (artUri != null)
                track.replaceFirstProperty(artUri);

            ImageItem artItem;
            if (albumArtItems.containsKey(albumId)) {
                artItem = albumArtItems.get(albumId);
            } else {
                Res res = new Res(new MimeType("image", "jpeg"), file.length(), baseUrl + "/image-item-" + albumId);
                artItem = new ImageItem(String.valueOf(albumId), "3", "album_art-" + albumId, "", res);
                albumArtItems.put(albumId, artItem);
            }
            if (artItem != null) {
                String aid = "image-item-" + serverUuid + "-" + albumId;
                Res firstRes = artItem.getFirstResource();
                if (firstRes != null) {
                    String filename = firstRes.getValue();
                    // Trimming repeats on every pass, but a value already trimmed has no slash and
                    // stays the same.
                    firstRes.setValue(filename.substring(filename.lastIndexOf("/") + 1));
                    List<Res> resources = new ArrayList<>(1);
                    resources.add(firstRes);
                    artItem.setResources(resources);
                }

                // Tracks of one album share its art item, which is listed once.
                if (!imageContainer.getItems().contains(artItem)) {
                    imageContainer.addItem(artItem);
                    imageContainer.setChildCount(imageContainer.getChildCount() + 1);
                }
                MediaNodeRegistry.register(aid, new MediaNode(aid, artItem, file.getAbsolutePath()));
            }
        }
    }

    /**
     * Builds a 128x128 PNG icon with a depth of 32 from the app's assets and closes the stream
     * once the Icon has been built. On IOException it returns null.
     */
    private Icon loadIcon(Context context) {
        try {
            InputStream bis = context.getAssets().open("ic_launcher.png");
            Icon icon = new Icon("image/png", 128, 128, 32, "ic_launcher.png", bis);
            bis.close();
            return icon;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Below API 23, the hash codes of the Wi-Fi MAC and the telephony device id are summed, with
     * fixed fallback strings when either is null. The ANDROID_ID hash is then added. The UUID's
     * high half is the low 64 bits of the negated MD5 of the sum's decimal string, and its low
     * half is the sum itself, so the same inputs give the same UUID on every run.
     */
    private static UUID computeDeviceUuid(final Context context) {
        // 1. telephony needs permission android.permission.READ_PHONE_STATE
        // 2. MAC address and device id can be null
        long macLong = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            String macAddress = wifiInf.getMacAddress();
            String wifiMac = "00:00:00:00:00:00";
            if (macAddress != null)
                wifiMac = macAddress;
            // Each int hash code is sign-extended into the long before it is added.
            macLong += wifiMac.hashCode();
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            String imei = "000000000000000";
            if (deviceId != null)
                imei = deviceId;
            macLong += imei.hashCode();
        }

        // Android ID
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        macLong += androidId.hashCode();

        try {
            // For a sum of 42, the bytes of "42" are hashed.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(macLong).getBytes());
            BigInteger digestValue = new BigInteger(-1,digest);
            return new UUID(digestValue.longValue(), macLong);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops the root's child containers and resets its count to zero so that the following builds
     * add "2" and "3" afresh. Registry entries for old nodes are left in place.
     */
    private void clearContainers() {
        Container rootContainer = MediaNodeRegistry.getRoot().getContainer();
        rootContainer.setContainers(new ArrayList<Container>());
        rootContainer.setChildCount(0);
    }

    /**
     * For each genre, queries its music members and maps each track id to the genre name. Genres
     * are visited in case-insensitive name order, so a track in several genres keeps the one that
     * sorts last. Entries are overwritten but never removed.
     */
    private void loadGenres(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Columns
        // _ID, NAME
        Cursor cursorGenre = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, GENRE_COLUMNS, null, null, "UPPER(name) ASC");
        if (cursorGenre != null) {
            if (cursorGenre.moveToFirst()) {
                int idIndex = cursorGenre.getColumnIndex(MediaStore.Audio.Genres._ID);
                do {
                    long id = cursorGenre.getLong(idIndex);
                    Uri membersUri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
                    // Columns
                    // _ID
                    Cursor cursorTrack = resolver.query(membersUri, MEMBER_COLUMNS, MediaStore.Audio.Media.IS_MUSIC + " <>?", new String[]{"0"}, "UPPER(title) ASC");
                    if (cursorTrack != null) {
                        if (cursorTrack.moveToFirst()) {
                            // The genre name is read only for genres that have at least one
                            // member.
                            String genre = cursorGenre.getString(cursorGenre.getColumnIndex(MediaStore.Audio.Genres.NAME));
                            int trackIdIndex = cursorTrack.getColumnIndex(MediaStore.Audio.Media._ID);
                            do {
                                // track id
                                long trackId = cursorTrack.getLong(trackIdIndex);
                                trackGenres.put(trackId, genre);
                            } while (cursorTrack.moveToNext());
                        }
                        cursorTrack.close();
                    }
                } while (cursorGenre.moveToNext());
            }
            cursorGenre.close();
        }
    }

    public MediaServerDevice getDevice() {
        return device;
    }

    /* ALBUM_ART_URI
        The URI to the album art representation of the item. If the item represents a music collection, the URI corresponds to an image representative of the collection. For instance, if the item represents an album, the album art uri property references the front cover of the album.
    */
    public ALBUM_ART_URI buildAlbumArtUri(String baseUrl, UUID serverUuid, long albumId) {
        // Its form matches the art node id "image-item-<uuid>-<albumId>". On URISyntaxException
        // the returned property wraps a null URI.
        URI albumArtUri = null;
        try {
            albumArtUri = new URI(baseUrl + "/image-item-" + serverUuid + "-" + albumId);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return new DIDLObject.Property.UPNP.ALBUM_ART_URI(albumArtUri);
    }

    /**
     * Start the background refresh thread and request a reload.
     *
     * @param context A <tt>Context</tt> instance to use to enumerate media.
     */
    public synchronized void startRefreshThread(final Context context) {
        // The thread is created once per instance and runs at minimum priority.
        if (refreshThread == null) {
            refreshThread = new LibraryRefreshThread(context.getApplicationContext());
            refreshThread.setPriority(Thread.MIN_PRIORITY);
        }
        // The flag is set before the first start, so the thread's first loop iteration already
        // scans. Later calls only set the flag, because a live thread is not started again.
        refreshThread.requestReload();
        if (!refreshThread.isAlive())
            refreshThread.start();
    }

    public void startServer(final Context context) {
        // The port is fixed at 8192.
        String url = "http://" + DeviceUtils.getLocalIpAddress() + ":8192";
        boolean reload = false;
        // A rebuild happens when the address changed or the last load failed. A full rescan
        // happens only on the first start or after a failure; an address change alone reuses
        // pendingTracks and only rewrites their URLs.
        if (!baseUrl.equals(url) || needsRebuild) {
            reload = baseUrl.isEmpty() || needsRebuild;
            baseUrl = url;
            final boolean doReload = reload;
            libraryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadGenres(context);
                        if (doReload) {
                            loadAllTracks(context, serverUuid, url);
                        }
                        // A missing permission surfaces as SecurityException, which marks the next
                        // startServer for a full rescan. The containers are built in either case
                        // from whatever is pending.
                        needsRebuild = false;
                    } catch (SecurityException e) {
                        needsRebuild = true;
                    }
                    // The order matters: clearing first avoids duplicate containers, and the image
                    // build updates the same track objects the audio build just listed.
                    clearContainers();
                    buildAudioContainer(serverUuid, url);
                    buildImageContainer(context, serverUuid, url);
                }
            });
            libraryThread.start();
        }

        // Content Observer
        if (mediaObserver == null) {
            // With no Handler, onChange runs on the thread that delivers the notification. It only
            // sets the reload flag, and the scan itself happens on the refresh thread. The
            // observer is static and registered once, and it uses the refreshThread of the
            // instance that created it.
            mediaObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    refreshThread.requestReload();
                }
            };
            context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        }

        startRefreshThread(context);
    }

    /**
     * Stop the currently running media server.
     */
    public void stop(Context context) {
        // Does nothing when no device is running.
        if (device != null) {
            if (mediaObserver != null) {
                context.getContentResolver().unregisterContentObserver(mediaObserver);
                mediaObserver = null;
            }
            // stop the threads
            if ((refreshThread != null && refreshThread.isAlive()) || (libraryThread != null && libraryThread.isAlive())) {
                requestStop();
                if (refreshThread != null) {
                    try {
                        refreshThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshThread = null;
                }
                if (libraryThread != null) {
                    try {
                        libraryThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    libraryThread = null;
                }
            }
            // The device is stopped only after both threads have finished.
            device.stop();
            device = null;
        }
    }

    /**
     * After this call baseUrl is empty, so the next startServer rebuilds with a full rescan.
     */
    public void resetState(Context context) {
        stop(context);
        MediaNodeRegistry.clear();
        pendingTracks.clear();
        trackAlbumIds.clear();
        baseUrl = "";
        needsRebuild = false;
    }

    /**
     * Carries the track number in the DC namespace, alongside the UPnP original track number added
     * to each track.
     */
    public static class TrackNumberProperty extends DIDLObject.Property<Integer> implements DIDLObject.Property.DC.NAMESPACE {
        public TrackNumberProperty() {
            super();
        }

        public TrackNumberProperty(int trackNumber) {
            super(trackNumber, null);
        }
    }

    /**
     * A non-static inner class, so it reads the outer stopRequested and libraryThread fields
     * directly.
     */
    class LibraryRefreshThread extends Thread {
        private Context context;
        private volatile boolean reloadPending;

        public LibraryRefreshThread(Context context) {
            this.context = context;
        }

        /**
         * Called from the observer's thread, so the flag is volatile.
         */
        public void requestReload() {
            this.reloadPending = true;
        }

        @Override
        public void run() {
            // Reloads and stop requests are noticed within about one two-second sleep.
            while (!MediaLibraryServer.this.stopRequested) {
                try {
                    if (reloadPending) {
                        // The flag is cleared before the scan, so a change that arrives during the
                        // scan causes another pass.
                        reloadPending = false;
                        // A full load running meanwhile lists every track itself, so new tracks
                        // are looked for once it is done.
                        if (libraryThread != null) {
                            libraryThread.join();
                        }
                        try {
                            loadGenres(context);
                            loadNewTracks(context, serverUuid, baseUrl);
                        } catch (SecurityException e) {
                            // Permission not granted; skip this reload.
                        }
                    }
                    // Polls every two seconds.
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
