/*
 * Lists one row per music folder and acts on the chosen folder. onCreateLoader gives a
 * FolderSummaryCursor over external audio whose IS_MUSIC is not 0, sorted by file path, and
 * createFolderAdapter binds its rows. A tap opens FolderMembersActivity with the folder's path,
 * name and song count, with a shared cover-art transition. A menu action first gathers the
 * folder's own tracks with findTracksInFolder and then hands that list to the base class's play,
 * queue or playlist helpers.
 */
package com.lge.media.musicflow.folders;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.MediaListFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.folders.loader.FolderSummaryCursor;
import com.lge.media.musicflow.folders.members.FolderMembersActivity;

import java.util.ArrayList;
import java.util.List;

@MediaListFragment.ListOption()
public class FolderListFragment extends CursorMediaFragment {


  /**
   * FolderSummaryCursor reads column 0 as the file path and column 1 as the display name by
   * position, and finds ALBUM_ID by name. So the first two entries must keep this order.
   */
  private static final String[] PROJECTION = {
          MediaStore.Files.FileColumns.DATA,
          MediaStore.Files.FileColumns.DISPLAY_NAME,
          MediaStore.Audio.Albums.ALBUM_ID,
  };

  // Collects only the tracks that lie directly in the given folder, not in its subfolders
  private List<AudioItem> findTracksInFolder(String folderPath) {
    // The fragment must be attached, since the activity reference is used without a null check.
    final ContentResolver resolver = mActivityReference.get().getContentResolver();
    List<AudioItem> ret = new ArrayList<>();
    // The LIKE pattern has '%' on both sides, so it matches the folder path anywhere in DATA,
    // subfolders included. The loop below narrows the result to direct children.
    Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            AudioItem.projection,
            MediaStore.Audio.Media.IS_MUSIC + " <>? AND " +
                    MediaStore.Audio.Media.DATA + " like ?",
            new String[]{"0", "%" + folderPath + "%"}, MediaStore.MediaColumns.DATA + " ASC");

    if (cursor != null) {
      int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String path = cursor.getString(pathIndex);
          // E.g. folderPath "/sdcard/Music/" and path "/sdcard/Music/Rock/a.mp3" leave "Rock/a.mp3",
          // which is skipped. "/sdcard/Music/a.mp3" leaves "a.mp3", which is kept.
          String tmpPath = path
                  .substring(path.indexOf(folderPath) + folderPath.length());
          if (!tmpPath.contains("/")) {
            ret.add(buildTrack(cursor));
          }
          cursor.moveToNext();
        }
      }
      // The cursor can be closed here because each AudioItem has already been built from its row.
      cursor.close();
    }
    return ret;
  }

  public static FolderListFragment newInstance() {
    return new FolderListFragment();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The summary loader groups these per-file rows by folder, so the adapter sees one row per
    // folder.
    return new FolderSummaryCursor(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
            MediaStore.Audio.Media.IS_MUSIC + " <>?",
            new String[]{"0"}, MediaStore.MediaColumns.DATA + " ASC");
  }

  /**
   * Columns are looked up by name, so the cursor must contain the AudioItem.projection columns.
   * The art URI is derived from the row's album id.
   */
  protected AudioItem buildTrack(final Cursor cursor) {
    final int idColumn = cursor.getColumnIndex(BaseColumns._ID);
    final int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
    final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
    final int albumNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
    final int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
    final int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
    final int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
    final int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
    final int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

    long albumId = cursor.getLong(albumIdColumn);
    return new AudioItem(cursor.getLong(idColumn),
            cursor.getString(titleColumn), cursor.getString(albumNameColumn),
            AudioItem.albumArtUri(albumId),
            cursor.getString(artistColumn), cursor.getLong(durationColumn),
            albumId, Uri.parse(cursor.getString(dataColumn)),
            cursor.getLong(sizeColumn), cursor.getString(mimeTypeColumn));
  }

  @Override
  public void onItemClick(View view, int position, long id) {
    FolderAdapter adapter = (FolderAdapter) this.adapter;
    // Reads the summary row at the tapped position; its DATA holds the folder path, not a file
    // path.
    Cursor cursor = (Cursor) adapter.getCursorAt(position);

    Intent intent = new Intent(mActivityReference.get(), FolderMembersActivity.class);
    // FolderSummaryCursor writes the folder path (file path minus display name, e.g.
    // "/sdcard/Music/") into DATA.
    intent.putExtra("file_path",
            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
    );
    // In the summary cursor, TITLE carries the folder name.
    intent.putExtra("dir_name", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));

    intent.putExtra("number_of_songs", cursor.getInt(cursor.getColumnIndex(BaseColumns._COUNT)));

    // The transition name pairs the cover art with the view of the same transition name in the
    // started activity.
    @SuppressWarnings("unchecked")
    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
            new Pair<View, String>(view.findViewById(R.id.list_item_cover_art), "transition:header:image"));

    // Started for a result under request code 20.
    startActivityForResultCompat(intent, 20, options.toBundle());
  }

  @Override
  protected CursorMediaAdapter newAdapter() {
    // Both factory methods return a FolderAdapter, which keeps the casts of adapter in this class
    // valid.
    return createFolderAdapter();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View ret = super.onCreateView(inflater, container, savedInstanceState);
    initFastScroller(ret);
    return ret;
  }

  @Override
  protected MediaListAdapter createAdapter() {
    return createFolderAdapter();
  }

  protected FolderAdapter createFolderAdapter() {
    return new FolderAdapter(getActivity(), null, this);
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // A negative selectedPosition means no folder row is selected, so the item goes straight to
    // the base handler.
    if (selectedPosition >= 0) {
      FolderAdapter adapter = (FolderAdapter) this.adapter;
      Cursor cursor = (Cursor) adapter.getCursorAt(selectedPosition);
      List<AudioItem> list = findTracksInFolder(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));

      // If the folder has no direct tracks, every menu item, close included, falls through to the
      // base handler.
      if (list != null && !list.isEmpty()) {
        switch (item.getItemId()) {
          case R.id.play_next:
            playNextList(list);
            return true;
          case R.id.add_to_now_playing_list:
            addListToQueue(list);
            return true;

          case R.id.play:
            playList(list);
            return true;

          case R.id.add_to_playlist:
            addListToPlaylist(list);
            return true;

          // Close is consumed here without any action on the list.
          case R.id.action_close:
            return true;
        }
      }
    }
    return super.onMenuItemClick(item);
  }


}
