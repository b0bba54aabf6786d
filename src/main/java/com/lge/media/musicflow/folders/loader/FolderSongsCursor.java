/*
 * Runs the base media query and turns it into a MatrixCursor holding only the tracks that lie
 * directly in folderPath. Each kept row is read into an AudioItem by readTrack and then written
 * back column by column, adding an album-art URI string. The source cursor is closed, and the new
 * cursor is passed to watchCursor and returned.
 */
package com.lge.media.musicflow.folders.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.widget.cursor.MediaCursorLoader;

import java.util.ArrayList;
import java.util.List;

public class FolderSongsCursor extends MediaCursorLoader {

  /**
   * Rows are matched by finding this text inside each DATA value and checking that the remainder
   * holds no '/'.
   */
  private String folderPath;


  public FolderSongsCursor(Context context, Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder, String folderPath) {
    super(context, uri, projection, selection, selectionArgs, sortOrder);
    this.folderPath = folderPath;
  }

  /**
   * The art URI is computed by the caller, so a row with a negative album id can carry a null URI.
   */
  private AudioItem readTrack(Cursor cursor, Uri albumArtUri) {
    final int idColumn = cursor.getColumnIndex(BaseColumns._ID);
    final int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
    final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
    final int albumNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
    final int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
    final int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
    final int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
    final int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
    final int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

    return new AudioItem(cursor.getLong(idColumn),
            cursor.getString(titleColumn),
            cursor.getString(albumNameColumn),
            albumArtUri,
            cursor.getString(artistColumn),
            cursor.getLong(durationColumn),
            cursor.getLong(albumIdColumn),
            Uri.parse(cursor.getString(dataColumn)),
            cursor.getLong(sizeColumn),
            cursor.getString(mimeTypeColumn)
    );
  }

  @Override
  public Cursor loadInBackground() {

    Cursor cursor = super.loadInBackground();

    if (cursor != null) {
      String[] columnNames = cursor.getColumnNames();
      // After the loop, albumIdColumn is the ALBUM_ID column index, or equals length if that column is
      // absent.
      int albumIdColumn = 0, length = columnNames.length;
      for (; albumIdColumn < length; albumIdColumn++) {
        if (columnNames[albumIdColumn].equals(MediaStore.Audio.Albums.ALBUM_ID))
          break;
      }
      List<AudioItem> list = new ArrayList<>();
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
          // For example, folderPath "/sdcard/Music/" turns "/sdcard/Music/Rock/b.mp3" into
          // "Rock/b.mp3", which is dropped below, while "/sdcard/Music/a.mp3" becomes "a.mp3".
          path = path.substring(path.indexOf(folderPath) + folderPath.length());
          // Only tracks directly inside the folder, not in its subfolders
          if (!path.contains("/")) {
            long albumId = cursor.getLong(albumIdColumn);
            // A negative album id yields no art URI, which is later written as an empty string.
            Uri albumArt = (albumId >= 0) ? AudioItem.albumArtUri(albumId) : null;
            list.add(readTrack(cursor, albumArt));
          }
          // moveToNext returns false past the last row, which ends the loop.
          if (!cursor.moveToNext() || cursor.isAfterLast())
            break;
        }
      }
      // The source rows are no longer needed once every value has been copied into an AudioItem.
      cursor.close();

      // With no matching tracks, the result is an empty cursor that still has the columns, not
      // null.
      MatrixCursor ret = new MatrixCursor(AudioItem.projectionWithArt, list.size());
      if (list.size() > 0) {
        for (AudioItem item : list) {
          // MatrixCursor fills values by position, so this add order must follow
          // AudioItem.projectionWithArt. It differs from the order of the AudioItem constructor
          // arguments.
          ret.newRow()
                  .add(item.getMediaId())
                  .add(item.getTitle())
                  .add(item.getArtist())
                  .add(item.getDuration())
                  .add(item.getAlbum())
                  .add(item.getAlbumId())
                  .add(item.getDataUri())
                  .add(item.getSize())
                  .add(item.getMimeType())
                  .add((item.getArtUri() != null) ? item.getArtUri().toString() : "");
        }
      }
      // The cursor returned to callers is the new MatrixCursor; the closed source cursor is not.
      watchCursor(ret);
      return ret;
    }
    // Null is returned only when the base query produced no cursor.
    return null;
  }
}
