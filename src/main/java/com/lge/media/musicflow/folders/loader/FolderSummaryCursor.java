/*
 * Groups the base query's audio rows by their containing folder and returns one MatrixCursor row
 * per folder: id, track count, folder name, folder path and art URI. FolderItem keys in a TreeMap
 * ordered by folderOrder merge rows from the same folder and add up their counts. The map also
 * sorts the output by folder name case-insensitively, then by path. Column 0 must hold the file
 * path and column 1 the display name.
 */
package com.lge.media.musicflow.folders.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.folders.FolderItem;
import com.lge.media.musicflow.widget.cursor.MediaCursorLoader;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class FolderSummaryCursor extends MediaCursorLoader {

  /**
   * The row values below are added in this order; the adapter and fragment read _COUNT, TITLE and
   * DATA by name.
   */
  private static final String[] COLUMNS = new String[]{
          BaseColumns._ID,
          BaseColumns._COUNT,
          MediaStore.Audio.Media.TITLE,
          MediaStore.Audio.Media.DATA,
          MediaStore.Audio.Albums.ALBUM_ART
  };

  /**
   * The comparator alone decides which keys are equal, and album id is ignored. Since put on an
   * existing key keeps the first key, each folder shows the album id and art of its first row in
   * DATA order.
   */
  private Comparator<FolderItem> folderOrder = new Comparator<FolderItem>() {
    @Override
    public int compare(FolderItem first, FolderItem second) {
      int result;
      if (first == null || second == null || first.getFolderName() == null || second.getFolderName() == null) {
        result = -1;
      } else {
        result = first.getFolderName().compareToIgnoreCase(second.getFolderName());
        if (result == 0) {
          // Same-named folders in different places, such as "/a/Music/" and "/b/Music/", stay
          // separate rows.
          result = first.getPath().compareTo(second.getPath());
        }
      }
      return result;
    }
  };

  public FolderSummaryCursor(Context context, Uri uri, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder) {
    super(context, uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public Cursor loadInBackground() {

    Cursor cursor = super.loadInBackground();

    MatrixCursor ret = null;

    if (cursor != null) {
      String[] columnNames = cursor.getColumnNames();
      int albumIdColumn = 0, length = columnNames.length;
      // After the loop, albumIdColumn is the ALBUM_ID column index.
      for (; albumIdColumn < length; albumIdColumn++) {
        if (columnNames[albumIdColumn].equals(MediaStore.Audio.Albums.ALBUM_ID))
          break;
      }

      // Counts the tracks per folder
      Map<FolderItem, Integer> items = new TreeMap<>(folderOrder);

      if (cursor.moveToFirst()) {
        do {
          // Rows with a null path are skipped and are not counted.
          if (cursor.getString(0) != null) {
            long albumId = cursor.getLong(albumIdColumn);
            Uri albumArt = (albumId >= 0) ? AudioItem.albumArtUri(albumId) : null;
            // Removing the display name from the path leaves the folder path, e.g.
            // "/sdcard/Music/a.mp3" minus "a.mp3" gives "/sdcard/Music/".
            FolderItem key = new FolderItem(cursor.getString(0).replace(cursor.getString(1), ""),
                    albumId,
                    (albumArt != null) ? albumArt.toString() : null
            );

            // The first track of a folder goes from 0 to 1, and each later track adds one.
            int currentValue = (items.containsKey(key)) ? items.get(key) : 0;
            items.put(key, ++currentValue);
          }

        } while (cursor.moveToNext());
      }
      cursor.close();

      ret = new MatrixCursor(COLUMNS, items.size());
      if (items.size() > 0) {

        for (Map.Entry<FolderItem, Integer> current : items.entrySet()) {
          FolderItem folderItem = current.getKey();
          // The _ID column receives the kept album id, not a folder index.
          ret.newRow()
                  .add(new Long(folderItem.getFolderId()))
                  .add(current.getValue())
                  .add(folderItem.getFolderName())
                  .add(folderItem.getPath())
                  .add(folderItem.getAlbumArtUri());

        }
      }
      watchCursor(ret);
    }

    // Null when the base query returned nothing; otherwise a possibly empty cursor.
    return ret;

  }
}
