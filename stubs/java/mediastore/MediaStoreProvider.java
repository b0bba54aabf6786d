/*
 * Stand-in for Android's MediaStore audio provider (authority "media"), which Robolectric does not
 * have. Like the media scanner, it scans the audio files on the phone's storage (the directory of the
 * setting "mediastore.dir", else the external storage directory), reads their tags with the libraries
 * the app uses itself (mp3agic for MP3, vorbis-java for FLAC and Ogg), keeps them in an in-memory
 * SQLite database laid out like MediaStore's and answers the Audio tables the app queries from it:
 * media, media/#, albums, artists, artists/#/albums, genres, genres/#/members, and the album art of
 * albumart/#. Without storage permission no rows are visible,
 * as on Android 10 and later.
 */
package mediastore;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.gagravarr.flac.FlacFile;
import org.gagravarr.flac.FlacInfo;
import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggStreamIdentifier;
import org.gagravarr.ogg.audio.OggAudioHeaders;
import org.gagravarr.ogg.audio.OggAudioStatistics;
import org.gagravarr.ogg.audio.OggAudioStream;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.vorbis.VorbisFile;
import org.gagravarr.vorbis.VorbisStyleComments;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs scan once from onCreate, filling an in-memory SQLite database whose views (albums, artists,
 * artist_albums, genre_members) are grouped from the single audio table, then answers query,
 * getType and openFile from it. Unlike Android's media provider, nothing rescans afterwards, so
 * audio files put on storage after the provider is created never appear, and nothing here calls
 * notifyChange for the Uris that returned cursors watch.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String UNKNOWN = "<unknown>";
    private static final String[] NOT_MUSIC_DIRS = {"Ringtones", "Notifications", "Alarms", "Podcasts"};

    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ARTISTS = 4;
    private static final int ARTIST_ALBUMS = 5;
    private static final int GENRES = 6;
    private static final int GENRE_MEMBERS = 7;
    private static final int ALBUM_ART = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;
    private final Map<String, Long> albumIds = new HashMap<>();
    private final Map<String, Long> artistIds = new HashMap<>();
    private final Map<String, Long> genreIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, title TEXT, duration INTEGER,"
                + " artist_id INTEGER, artist TEXT, album_id INTEGER, album TEXT, track INTEGER, year INTEGER,"
                + " is_music INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE VIEW albums AS SELECT audio.album_id AS _id, audio.album_id AS album_id, album, MIN(artist) AS artist,"
                + " MIN(artist_id) AS artist_id, COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear,"
                + " album_art._data AS album_art FROM audio LEFT JOIN album_art ON audio.album_id = album_art.album_id"
                + " WHERE is_music = 1 GROUP BY audio.album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio WHERE is_music = 1 GROUP BY artist_id");
        db.execSQL("CREATE VIEW artist_albums AS SELECT audio.album_id AS _id, audio.album_id AS album_id, album, artist,"
                + " artist_id, album_art._data AS album_art, COUNT(*) AS numsongs_by_artist, MIN(year) AS minyear,"
                + " MAX(year) AS maxyear FROM audio LEFT JOIN album_art ON audio.album_id = album_art.album_id"
                + " WHERE is_music = 1 GROUP BY artist_id, audio.album_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio_id, genre_id FROM audio"
                + " JOIN audio_genres_map ON audio._id = audio_id");
        scan();
        return true;
    }

    // ---- scanning -------------------------------------------------------------------------------

    private void scan() {
        String dir = System.getProperty("mediastore.dir");
        List<File> files = new ArrayList<>();
        collect(dir != null ? new File(dir) : Environment.getExternalStorageDirectory(), files);
        for (File file : files) {
            try {
                add(file);
            } catch (Exception e) {
                // A file the tag readers cannot parse is not audio to the scanner.
            }
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else if (mimeType(child.getName()) != null) {
                out.add(child);
            }
        }
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".flac")) {
            return "audio/flac";
        } else if (lower.endsWith(".ogg") || lower.endsWith(".oga") || lower.endsWith(".opus")) {
            return "audio/ogg";
        }
        return null;
    }

    /** Tags of one file, as the scanner keeps them. */
    private static class Tags {
        String title;
        String artist;
        String album;
        String genre;
        int track;
        int year;
        long duration;
        byte[] art;
    }

    private void add(File file) throws Exception {
        String mime = mimeType(file.getName());
        Tags tags = "audio/mpeg".equals(mime) ? readMp3(file) : "audio/flac".equals(mime) ? readFlac(file) : readOgg(file);

        String name = file.getName();
        String title = empty(tags.title) ? name.substring(0, name.lastIndexOf('.')) : tags.title;
        String artist = empty(tags.artist) ? UNKNOWN : tags.artist;
        String album = empty(tags.album) ? file.getParentFile().getName() : tags.album;
        long albumId = idOf(albumIds, album.toLowerCase(Locale.ROOT));
        long artistId = idOf(artistIds, artist.toLowerCase(Locale.ROOT));

        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", mime);
        // date_added is the file's modification time here, whereas Android's MediaStore records
        // when the file entered its database, so both date columns always hold the same value.
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("title", title);
        values.put("duration", tags.duration);
        values.put("artist_id", artistId);
        values.put("artist", artist);
        values.put("album_id", albumId);
        values.put("album", album);
        values.put("track", tags.track);
        values.put("year", tags.year);
        values.put("is_music", isMusic(file) ? 1 : 0);
        long audioId = db.insert("audio", null, values);

        if (!empty(tags.genre)) {
            Long genreId = genreIds.get(tags.genre.toLowerCase(Locale.ROOT));
            if (genreId == null) {
                ContentValues genre = new ContentValues();
                genre.put("name", tags.genre);
                genreId = db.insert("genres", null, genre);
                genreIds.put(tags.genre.toLowerCase(Locale.ROOT), genreId);
            }
            ContentValues member = new ContentValues();
            member.put("audio_id", audioId);
            member.put("genre_id", genreId);
            db.insert("audio_genres_map", null, member);
        }

        if (tags.art != null && !hasArt(albumId)) {
            File artDir = new File(getContext().getCacheDir(), "albumthumbs");
            artDir.mkdirs();
            File artFile = new File(artDir, albumId + ".jpg");
            try (FileOutputStream out = new FileOutputStream(artFile)) {
                out.write(tags.art);
            }
            ContentValues art = new ContentValues();
            art.put("album_id", albumId);
            art.put("_data", artFile.getAbsolutePath());
            db.insert("album_art", null, art);
        }
    }

    private boolean hasArt(long albumId) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM album_art WHERE album_id = ?", new String[]{Long.toString(albumId)})) {
            return c.moveToFirst();
        }
    }

    private static long idOf(Map<String, Long> ids, String key) {
        Long id = ids.get(key);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    private static boolean isMusic(File file) {
        for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile()) {
            if (Arrays.asList(NOT_MUSIC_DIRS).contains(dir.getName())) {
                return false;
            }
        }
        return true;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int number(String s) {
        if (empty(s)) {
            return 0;
        }
        String digits = s.trim().split("[^0-9]")[0];
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static Tags readMp3(File file) throws Exception {
        Mp3File mp3 = new Mp3File(file);
        Tags tags = new Tags();
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
        if (tag != null) {
            tags.title = tag.getTitle();
            tags.artist = tag.getArtist();
            tags.album = tag.getAlbum();
            tags.genre = tag.getGenreDescription();
            tags.track = number(tag.getTrack());
            tags.year = number(tag.getYear());
        }
        if (mp3.hasId3v2Tag()) {
            tags.art = mp3.getId3v2Tag().getAlbumImage();
        }
        tags.duration = mp3.getLengthInMilliseconds();
        return tags;
    }

    private static Tags readFlac(File file) throws IOException {
        try (FlacFile flac = FlacFile.open(file)) {
            Tags tags = comments(flac.getTags());
            FlacInfo info = flac.getInfo();
            tags.duration = info.getNumberOfSamples() * 1000 / info.getSampleRate();
            return tags;
        }
    }

    private static Tags readOgg(File file) throws IOException {
        OggStreamIdentifier.OggStreamType type;
        try (OggFile ogg = new OggFile(new FileInputStream(file))) {
            type = OggStreamIdentifier.identifyType(ogg.getPacketReader().getNextPacket());
        }
        OggFile ogg = new OggFile(new FileInputStream(file));
        try {
            Tags tags;
            long rate;
            OggAudioStream stream;
            if (type == OggStreamIdentifier.OPUS_AUDIO) {
                OpusFile opus = new OpusFile(ogg);
                tags = comments(opus.getTags());
                rate = 48000;
                stream = opus;
            } else if (type == OggStreamIdentifier.OGG_VORBIS) {
                VorbisFile vorbis = new VorbisFile(ogg);
                tags = comments(vorbis.getComment());
                rate = vorbis.getInfo().getRate();
                stream = vorbis;
            } else {
                FlacFile flac = FlacFile.open(ogg);
                tags = comments(flac.getTags());
                tags.duration = flac.getInfo().getNumberOfSamples() * 1000 / flac.getInfo().getSampleRate();
                return tags;
            }
            OggAudioStatistics stats = new OggAudioStatistics((OggAudioHeaders) stream, stream);
            stats.calculate();
            tags.duration = stats.getLastGranule() * 1000 / rate;
            return tags;
        } finally {
            ogg.close();
        }
    }

    private static Tags comments(VorbisStyleComments comments) {
        Tags tags = new Tags();
        tags.title = comments.getTitle();
        tags.artist = comments.getArtist();
        tags.album = comments.getAlbum();
        tags.genre = comments.getGenre();
        tags.track = number(comments.getTrackNumber());
        tags.year = number(comments.getDate());
        return tags;
    }

    // ---- the provider -----------------------------------------------------------------------------

    private boolean allowed() {
        return getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH || match == ALBUM_ART) {
            return null;
        }
        if (!allowed()) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String idColumn = null;
        switch (match) {
            case MEDIA_ID:
                idColumn = "_id";
            case MEDIA:
                qb.setTables("audio");
                break;
            case ALBUMS:
                qb.setTables("albums");
                break;
            case ARTISTS:
                qb.setTables("artists");
                break;
            case ARTIST_ALBUMS:
                qb.setTables("artist_albums");
                idColumn = "artist_id";
                break;
            case GENRES:
                qb.setTables("genres");
                break;
            case GENRE_MEMBERS:
                qb.setTables("genre_members");
                idColumn = "genre_id";
                break;
        }
        if (idColumn != null) {
            // The id of the Uri (media/#, artists/#/albums, genres/#/members) as the first argument.
            String id = uri.getPathSegments().get(3);
            selection = idColumn + " = ?" + (selection != null ? " AND (" + selection + ")" : "");
            List<String> args = new ArrayList<>();
            args.add(id);
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            selectionArgs = args.toArray(new String[0]);
        }
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case GENRE_MEMBERS:
                return "vnd.android.cursor.dir/audio";
            case MEDIA_ID:
                try (Cursor c = db.rawQuery("SELECT mime_type FROM audio WHERE _id = ?",
                        new String[]{uri.getLastPathSegment()})) {
                    return c.moveToFirst() ? c.getString(0) : null;
                }
            case ALBUMS:
                return "vnd.android.cursor.dir/albums";
            case ARTISTS:
                return "vnd.android.cursor.dir/artists";
            case GENRES:
                return "vnd.android.cursor.dir/genre";
            case ALBUM_ART:
                return "image/jpeg";
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) == ALBUM_ART && allowed()) {
            try (Cursor c = db.rawQuery("SELECT _data FROM album_art WHERE album_id = ?",
                    new String[]{uri.getLastPathSegment()})) {
                if (c.moveToFirst()) {
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    /**
     * Every write is refused with UnsupportedOperationException, whereas Android's MediaStore
     * accepts inserts of new media rows and updates and deletes of existing ones.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
