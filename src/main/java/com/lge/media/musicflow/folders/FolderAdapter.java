/*
 * Binds rows of the folder summary cursor into folder list items: the row's TITLE becomes the
 * title, its _COUNT a pluralised song count, and the folder name also labels the overflow button
 * for accessibility. The base adapter calls createHolder and bindCursorRow, which hand off to
 * createFolderHolder and bindHolder. Every holder is therefore a FolderViewHolder inflated from
 * the folder item layout.
 */
package com.lge.media.musicflow.folders;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public class FolderAdapter extends CursorMediaAdapter {
  private static final String TAG = "c";

  public FolderAdapter(Context context, Cursor cursor, MediaListAdapter.ItemViewHolder.ItemListener itemListener) {
    super(context, cursor, itemListener);
  }

  @Override
  public MediaListAdapter.ItemViewHolder createHolder(ViewGroup parent) {
    return createFolderHolder(parent);
  }

  /**
   * The cursor must already sit on the row to bind, and must carry the TITLE and _COUNT columns
   * that FolderSummaryCursor emits.
   */
  public void bindHolder(FolderViewHolder holder, Cursor cursor) {
    int position = cursor.getPosition();
    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
    holder.title.setText(displayName);
    int numberOfSongs = cursor.getInt(cursor.getColumnIndex(BaseColumns._COUNT));
    // numberOfSongs is passed twice: once to pick the plural form, and once as the format
    // argument. For example, 1 picks the singular form and shows "1".
    holder.subtitle.setText(getContext().getResources()
            .getQuantityString(R.plurals.number_of_songs,
                    numberOfSongs, numberOfSongs));
    holder.overflowButton.setContentDescription(context.getString(R.string.label_option, displayName));
    bindSelectionState(holder, position, true, false);
  }

  @Override
  public void bindCursorRow(MediaListAdapter.ItemViewHolder holder, Cursor cursor) {
    // The cast holds because createHolder only ever builds FolderViewHolder instances.
    bindHolder((FolderViewHolder) holder, cursor);
  }

  public FolderViewHolder createFolderHolder(ViewGroup parent) {
    return FolderViewHolder.inflate(inflater, parent, itemListener);
  }

  public static class FolderViewHolder extends MediaListAdapter.TrackViewHolder {

    public FolderViewHolder(View itemView, MediaListAdapter.ItemViewHolder.ItemListener itemListener) {
      super(itemView, itemListener);
    }

    public static FolderViewHolder inflate(LayoutInflater inflater, ViewGroup parent,
                                           MediaListAdapter.ItemViewHolder.ItemListener itemListener) {
      // Passing false with the parent applies the parent's layout params without attaching the
      // view; the list attaches it itself.
      View view = inflater.inflate(R.layout.item_media_folder_list, parent, false);
      DeviceUtils.attachRippleTouch(view);
      return new FolderViewHolder(view, itemListener);
    }
  }

}
