/*
 * Dialog listing the user playlists, loaded through a loader into a PlaylistAdapter. createDialog
 * builds the adapter with no cursor. onActivityCreated starts the loader, which queries through a
 * lazily obtained database helper, and onLoadFinished swaps the cursor in. Tapping a row sends
 * that row's id and name to the target with result code 101 and closes the dialog. onDestroy
 * releases the helper.
 */
package com.lge.media.musicflow.settings.alarm;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.playlists.userplaylists.PlaylistAdapter;
import com.lge.media.musicflow.util.CursorLoader;
import com.lge.media.musicflow.util.DeviceUtils;

import java.sql.SQLException;

public class PlaylistDialog extends MultiroomDialogFragment implements
		LoaderCallbacks<Cursor>, OnItemClickListener {

	private PlaylistAdapter playlistAdapter = null;

	/**
	 * Obtained on first query and held until onDestroy releases it.
	 */
	private PlaylistsDbHelper playlistsHelper = null;

	/**
	 * Synchronized on the dialog instance, the same monitor onDestroy uses, so obtaining and
	 * releasing the helper cannot interleave.
	 */
	private synchronized PlaylistsDbHelper obtainPlaylistsHelper() {
		if (playlistsHelper == null) {
			playlistsHelper = OpenHelperManager.getHelper(getActivity(), PlaylistsDbHelper.class);
		}
		return playlistsHelper;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (this) {
			// Releasing only when a helper was obtained keeps each getHelper matched by exactly
			// one releaseHelper. Resetting the field lets a later query obtain a fresh helper.
			if (playlistsHelper != null) {
				OpenHelperManager.releaseHelper();
				playlistsHelper = null;
			}
		}
	}

	public static PlaylistDialog newInstance() {
		return new PlaylistDialog();

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		return new CursorLoader(getActivity()) {

			@Override
            public Cursor queryCursor() {
				Cursor cursor = null;
				try {
					PlaylistsDbHelper helper = obtainPlaylistsHelper();

					QueryBuilder builder = helper.getUserPlaylistDao().queryBuilder();
					// Rows come back in descending order of the "order" column, which is the order
					// the list shows.
					builder.orderBy("order", false);
					cursor = ((AndroidCompiledStatement) builder.prepare()
							.compile(helper.getConnectionSource().getReadWriteConnection(), StatementType.SELECT)).getCursor();
				} catch (SQLException e) {
					e.printStackTrace();
				}

				// Calling getCount makes the cursor run its query here, inside the loader's load,
				// rather than later when the list first reads it.
				if (cursor != null)
					cursor.getCount();

				// The cursor is null when the query threw, and the adapter then receives a null
				// cursor.
				return cursor;
            }

			@Override
            public Cursor loadInBackground() {
                return queryCursor();
            }
        };
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor when the loader's data goes away.
		playlistAdapter.swapCursor(null);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		playlistAdapter.swapCursor(cursor);

	}

	@Override
	protected View createDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.notification_sound)));

		final View view = inflater.inflate(R.layout.dialog_common_list, null);
		if (view != null) {
			// The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
			// Both loader callbacks dereference this field, which is set only when the view
			// inflated.
			playlistAdapter = new PlaylistAdapter(getActivity(), null);
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setAdapter(playlistAdapter);
			listView.setOnItemClickListener(this);
			listView.setFocusable(false);
		}

		builder.setNegativeButton(android.R.string.cancel,
		        new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	dismissAllowingStateLoss();
		            }
		        });

		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState){

		super.onActivityCreated(savedInstanceState);

		// On first creation initLoader starts the query, or reuses an existing loader. After a
		// state restore, restartLoader discards the old load and queries again.
		if(savedInstanceState == null){
			getLoaderManager().initLoader(0, null, this);
		}else{
			getLoaderManager().restartLoader(0, null, this);
		}

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {


		// The adapter returns its cursor positioned on the tapped row, so "_id" and "name" are
		// read from that row.
		Cursor item = (Cursor) playlistAdapter.getItem(position);

		long playlistId = item.getLong(item.getColumnIndex("_id"));
		String playlistName = item.getString(item.getColumnIndex("name"));
		Intent intent = new Intent();
		intent.putExtra("playlist_id", playlistId);
		intent.putExtra("playlist_name", playlistName);

		// Result code 101 carries the playlist back to the target fragment, which is
		// NotificationSoundDialog when it opened this dialog.
		getTargetFragment().onActivityResult(getTargetRequestCode(), 101, intent);
		dismiss();

	}
}
