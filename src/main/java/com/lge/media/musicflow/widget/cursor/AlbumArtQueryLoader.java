/*
 * Copies the inherited CursorLoader result into an in-memory cursor with one extra album-art
 * column, where each row's art URI comes from a separate MediaStore query. loadInBackground reads
 * each row's _ID value and passes it to queryAlbumArt. queryAlbumArt uses that id in the
 * artist-albums content URI and turns the first result into a URI whose form depends on the
 * Android version. The source cursor is closed after copying, and the copy replaces it.
 */
package com.lge.media.musicflow.widget.cursor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.lge.media.musicflow.common.Artist;
import com.lge.media.musicflow.common.AudioItem;

public class AlbumArtQueryLoader extends MediaCursorLoader {

    public AlbumArtQueryLoader(Context context, Uri uri, String[] projection, String selection
            , String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Runs one query per call, so loadInBackground() issues one query per row. Returns null when
     * the cursor is null or empty.
     */
    private Uri queryAlbumArt(long albumId) {
        ContentResolver cr = getContext().getContentResolver();

        // Results are sorted by maxyear ascending, so the first row read below is the one with the
        // lowest year. The projection changes at Android Q because the branch below reads a
        // different column on each side of that version.
        Cursor c = cr.query(MediaStore.Audio.Artists.Albums.getContentUri("external", albumId)
                , Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Artist.ALBUM_PROJECTION : Artist.YEAR_PROJECTION
                , null
                , null
                , "maxyear ASC");

        Uri artWorkUri = null;

        if (c != null) {
            if (c.moveToFirst()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String albumArt = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
                    // The stored path becomes a file URI; for example, /x/a.jpg gives
                    // file:/x/a.jpg. A null path leaves the result null.
                    artWorkUri = albumArt != null ? Uri.parse("file:" + albumArt) : null;
                } else {
                    long id = c.getLong(c.getColumnIndex(MediaStore.Audio.Artists.Albums.ALBUM_ID));
                    // From Q on, the URI is built from the returned album id instead of a stored
                    // file path.
                    artWorkUri = AudioItem.albumArtUri(id);
                }
            }

            // The cursor is closed whether or not a row was found.
            c.close();
        }

        return artWorkUri;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = super.loadInBackground();

        if (c != null) {

            String[] oldProjection = getProjection();
            int projectionLength = oldProjection.length;

            String[] projection = new String[projectionLength + 1];
            System.arraycopy(oldProjection, 0, projection, 0, oldProjection.length);
            projection[projectionLength] = MediaStore.Audio.AlbumColumns.ALBUM_ART;

            MatrixCursor mc = new MatrixCursor(projection, c.getCount());

            int columnCount = projection.length;
            int[] index = new int[columnCount];

            for (int i = 0; i < columnCount; i++) {
                index[i] = c.getColumnIndex(projection[i]);
            }

            String[] names = c.getColumnNames();

            // The scan matches _ID rather than ALBUM_ID, and the value in that column is what each
            // row passes to queryAlbumArt.
            int albumIdIndex = 0;

            int namesLength = names.length;

            for (int i = 0; i < namesLength; i++) {
                if (names[i].equals(MediaStore.Audio.AudioColumns._ID)) {
                    break;
                }
                albumIdIndex++;
            }

            MatrixCursor.RowBuilder row;

            if (c.moveToFirst()) {
                do {
                    long albumId = c.getLong(albumIdIndex);

                    row = mc.newRow();

                    // Only the original columns are copied, keeping float and integer types and
                    // sending everything else through getString. The art column is appended after
                    // the loop.
                    for (int i = 0; i < oldProjection.length; i++) {
                        switch (c.getType(index[i])) {
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.add(c.getFloat(index[i]));
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.add(c.getLong(index[i]));
                                break;
                            default:
                                row.add(c.getString(index[i]));
                                break;
                        }
                    }

                    // albumId check
                    Uri albumArtUri = albumId >= 0 ? queryAlbumArt(albumId) : null;

                    // A negative id or a null query result stores an empty string, so the art
                    // column never holds null.
                    row.add(albumArtUri != null ? albumArtUri.toString() : "");
                } while (c.moveToNext());
            }

            // Only the matrix copy is returned, so the source is closed once its rows have been
            // copied.
            c.close();
            c = mc;
        }

        return c;
    }
}
