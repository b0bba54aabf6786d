/*
 * Shows the user's playlists in a dialog, loaded from playlists.db through a loader, and adds the
 * tracks passed under "key_tracks" to the chosen one. A list tap appends to an existing playlist
 * and dismisses the dialog; the positive button opens a second dialog that creates a named
 * playlist and appends there. Writes go through UserPlaylistManager, reads use the helper held
 * from onCreate to onDestroy, and either path ends by calling the target fragment's
 * onActivityResult directly.
 */
package com.lge.media.musicflow.playlists.userplaylists;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.DatabaseConnection;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.util.CursorLoader;
import com.lge.media.musicflow.util.DeviceUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds tracks to a user playlist: a tap on a listed playlist appends them to it, and the new
 * playlist button makes a playlist for them. The target fragment then gets its request code with
 * the boolean extra "result_add_to_playlist".
 */
public class AddToPlaylistFragment extends MultiroomDialogFragment implements
        LoaderCallbacks<Cursor>, OnItemClickListener {

    /**
     * Created in createDialog; the loader callbacks swap cursors into it.
     */
    private PlaylistAdapter playlistAdapter = null;
    private UserPlaylistManager playlistManager = null;
    /**
     * Taken in onCreate and released in onDestroy, matching OpenHelperManager's counted getHelper
     * and releaseHelper pairs.
     */
    private PlaylistsDbHelper dbHelper = null;

    /**
     * Wraps one track in a one-element list so both factories store the same argument format.
     */
    public static AddToPlaylistFragment newInstanceForTrack(AudioItem track) {
        List<AudioItem> tracks = new ArrayList<>(1);
        tracks.add(track);
        return newInstanceForTracks(tracks);
    }

    public static AddToPlaylistFragment newInstanceForTracks(List<AudioItem> tracks) {
        AddToPlaylistFragment fragment = new AddToPlaylistFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because putParcelableArrayList takes that type, which also
        // requires AudioItem to be Parcelable.
        args.putParcelableArrayList("key_tracks", new ArrayList<AudioItem>(tracks));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlistManager = new UserPlaylistManager(getActivity());
        dbHelper = OpenHelperManager.getHelper(getActivity(), PlaylistsDbHelper.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OpenHelperManager.releaseHelper();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity()) {
            @Override
            public Cursor queryCursor() {
                Cursor cursor = null;
                try {
                    PlaylistsDbHelper helper = dbHelper;
                    QueryBuilder builder = helper.getUserPlaylistDao().queryBuilder();
                    // Same order as the playlists tab: the newest playlist first.
                    builder.orderBy("order", false);
                    // The compiled statement yields a raw Android cursor, so the adapter can read
                    // the "_id" and "name" columns directly.
                    DatabaseConnection connection = helper.getConnectionSource().getReadWriteConnection();
                    try {
                        cursor = ((AndroidCompiledStatement) builder.prepare()
                                .compile(connection, StatementType.SELECT)).getCursor();
                    } finally {
                        helper.getConnectionSource().releaseConnection(connection);
                    }
                } catch (SQLException e) {
                    // A failed query is logged and returns null, which leaves the list empty.
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // Calling getCount makes the cursor run its query here, inside the loader,
                    // rather than later when the list first reads it.
                    cursor.getCount();
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        playlistAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        playlistAdapter.swapCursor(null);
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.add_to_playlist)));

        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_common_list, null);
        playlistAdapter = new PlaylistAdapter(getActivity(), null);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(playlistAdapter);
        listView.setOnItemClickListener(this);

        builder.setPositiveButton(R.string.new_playlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showNewPlaylistDialog();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader rather than initLoader discards any earlier cursor, so the list is re-read
        // from the database each time the activity is created.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's getItem gives the cursor positioned on the tapped row, whose "_id" is the
        // playlist's generated id.
        Cursor item = (Cursor) playlistAdapter.getItem(position);
        addTracks(item.getLong(item.getColumnIndex("_id")));
        // Dismissed only after addTracks has finished its write on this thread.
        dismiss();
    }

    /**
     * Asks for a name; an empty name adds nothing.
     */
    private void showNewPlaylistDialog() {
        // Activity, target, request code and tracks are read now, while the fragment is still
        // attached, so the OK handler below uses only these captured values.
        final Activity activity = getActivity();
        final android.support.v4.app.Fragment target = getTargetFragment();
        final int requestCode = getTargetRequestCode();
        final ArrayList<AudioItem> tracks = getArguments().getParcelableArrayList("key_tracks");
        final EditText nameView = new EditText(activity);
        nameView.setHint(R.string.playlist_name);
        nameView.setSingleLine(true);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.new_playlist)
                .setView(nameView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameView.getText().toString().trim();
                        // Whitespace-only names trim to empty and are ignored without any message.
                        if (!TextUtils.isEmpty(name)) {
                            long playlistId = playlistManager.createPlaylist(name);
                            // createPlaylist returns -1 when the insert fails; then no tracks are
                            // added and no result is sent.
                            if (playlistId >= 0) {
                                playlistManager.addTracks(playlistId, tracks);
                                sendResult(target, requestCode);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Example: with tracks [a, b] and a playlist whose highest member order is 4, a and b get
     * orders 5 and 6 before the result goes out.
     */
    private void addTracks(long playlistId) {
        List<AudioItem> tracks = getArguments().getParcelableArrayList("key_tracks");
        playlistManager.addTracks(playlistId, tracks);
        sendResult(getTargetFragment(), getTargetRequestCode());
    }

    private static void sendResult(android.support.v4.app.Fragment target, int requestCode) {
        // With no target fragment the additions still stand, but nobody is told.
        if (target != null) {
            Intent intent = new Intent();
            intent.putExtra("result_add_to_playlist", true);
            // Called directly with RESULT_OK, so the target handles the result at once, on this
            // thread.
            target.onActivityResult(requestCode, Activity.RESULT_OK, intent);
        }
    }
}
