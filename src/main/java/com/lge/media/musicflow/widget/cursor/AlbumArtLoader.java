/*
 * Wraps the media query result in an in-memory cursor that carries every original column plus one
 * album-art column, filled for each row from that row's album id through AudioItem.albumArtUri.
 * loadInBackground runs the inherited CursorLoader query and copies each value by its reported
 * type. It then appends the art URI string, closes the source, and registers the copy with
 * watchCursor so that changes to external audio media are observed on it.
 */
package com.lge.media.musicflow.widget.cursor;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lge.media.musicflow.common.AudioItem;

public class AlbumArtLoader extends MediaCursorLoader {

    public AlbumArtLoader(Context context, Uri uri, String[] projection, String selection
            , String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Copies every row of super.loadInBackground() into a MatrixCursor with one extra last
     * column, then closes the source and returns the copy. A null result from
     * super.loadInBackground() is passed through.
     */
    @Override
    public Cursor loadInBackground() {
        Cursor c = super.loadInBackground();

        if (c != null) {
            String[] oldProjection = getProjection();
            int projectionLength = oldProjection.length;

            String[] projection = new String[projectionLength + 1];
            System.arraycopy(oldProjection, 0, projection, 0, oldProjection.length);
            // The appended column goes last; for example, a 3-column projection becomes 4 columns
            // with the art at index 3.
            projection[projectionLength] = MediaStore.Audio.AlbumColumns.ALBUM_ART;

            // Sizing the matrix to c.getCount() gives it room for every source row up front.
            MatrixCursor mc = new MatrixCursor(projection, c.getCount());

            int columnCount = projection.length;
            int[] index = new int[columnCount];

            for (int i = 0; i < columnCount; i++) {
                index[i] = c.getColumnIndex(projection[i]);
            }

            String[] names = c.getColumnNames();

            // A linear scan leaves albumIdIndex at the position of the ALBUM_ID column; for
            // example, names {_id, album_id, album} give 1.
            int albumIdIndex = 0;

            int namesLength = names.length;

            for (int i = 0; i < namesLength; i++) {
                if (names[i].equals(MediaStore.Audio.AudioColumns.ALBUM_ID)) {
                    break;
                }
                albumIdIndex++;
            }

            MatrixCursor.RowBuilder row;

            if (c.moveToFirst()) {
                do {
                    long albumId = c.getLong(albumIdIndex);

                    row = mc.newRow();

                    // Only the original columns are copied here, and the extra art slot is filled
                    // after the loop. Floats and integers keep their numeric type, and every other
                    // type goes through getString.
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
                    Uri albumArtUri = albumId >= 0 ? AudioItem.albumArtUri(albumId) : null;

                    // A negative album id and a null URI both store an empty string, so the art
                    // column never holds null.
                    row.add(albumArtUri != null ? albumArtUri.toString() : "");
                } while (c.moveToNext());
            }

            // The source is closed once every row has been copied, because only the matrix copy is
            // returned and watched.
            c.close();
            watchCursor(mc);

            c = mc;
        }

        return c;
    }
}
