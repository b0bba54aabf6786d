/*
 * Shows the music tracks lying directly in one folder. newInstance stores the path, name and count
 * as arguments, and onCreate turns them into a Playlist. That Playlist supplies the parallax
 * header, the action bar title and the path prefix of the loader query. Each cursor row becomes an
 * AudioItem through convert, and the track adapter holds those items. A tap outside action mode
 * hands the adapter's list to playback from the tapped position.
 */
package com.lge.media.musicflow.folders.members;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.Converter;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.ItemsProvider;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.common.Playlist;
import com.lge.media.musicflow.folders.loader.FolderSongsCursor;
import com.lge.media.musicflow.tracks2.TrackCursorAdapter;

import java.util.List;

/**
 * Lists the music tracks lying directly in one folder, as FolderSongsCursor rows.
 */
public class FolderMembersFragment extends CursorMediaFragment implements Converter<Cursor, AudioItem>, ItemsProvider {

    /**
     * Built in onCreate from the arguments; onCreateView, onActivityCreated and onCreateLoader all
     * read it, so they depend on onCreate having run first.
     */
    private Playlist folder;

    /**
     * The keys match the ones FolderMembersActivity reads and saves, so the values pass through
     * unchanged.
     */
    public static FolderMembersFragment newInstance(String path, String name, int numberOfSongs) {
        FolderMembersFragment fragment = new FolderMembersFragment();
        Bundle args = new Bundle();
        args.putString("file_path", path);
        args.putString("dir_name", name);
        args.putInt("number_of_songs", numberOfSongs);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The arguments bind in order: "0" to the IS_MUSIC test and the path plus "%" to the LIKE, so
     * a folder path "/Music" matches "/Music/a.mp3". Rows come back in ascending file path order,
     * and the folder path is passed again as the last argument.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The LIKE also matches subfolders; FolderSongsCursor keeps only the tracks directly inside.
        return new FolderSongsCursor(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioItem.projection,
                MediaStore.Audio.Media.IS_MUSIC + " <>? AND " + MediaStore.Audio.Media.DATA + " like ?",
                new String[]{"0", folder.getPath() + "%"}, MediaStore.Audio.Media.DATA + " ASC", folder.getPath());
    }

    @Override
    public AudioItem convert(Cursor cursor) {
        // Each column index is looked up by name, so the order of the columns in
        // AudioItem.projection does not matter here.
        String art = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        return new AudioItem(
                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                Uri.parse(art),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))),
                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
    }

    @Override
    public List<AudioItem> getItems() {
        // The cast holds because both newAdapter and createAdapter return a TrackCursorAdapter.
        return ((TrackCursorAdapter) adapter).getItems();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Outside action mode a tap plays the folder's tracks from the tapped row.
        if (actionMode == null) {
            ((MediaBaseActivity) getActivity()).playTrack(getItems(), position);
        } else {
            super.onItemClick(view, position, id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The folder's header has no artwork of its own.
        folder = new Playlist(-1, args.getString("dir_name"), null, args.getString("file_path"),
                args.getInt("number_of_songs"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MediaBaseActivity2) getActivity()).setParallaxHeader(folder);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is the folder name taken from the arguments.
        setActionBarTitle(folder.getTitle());
    }

    @Override
    protected CursorMediaAdapter newAdapter() {
        return createTrackAdapter();
    }

    @Override
    protected MediaListAdapter createAdapter() {
        return createTrackAdapter();
    }

    /**
     * Both adapter factories go through this method, so a subclass can change the adapter in one
     * place; getItems casts the adapter to TrackCursorAdapter, so an override must still return
     * one.
     */
    protected TrackCursorAdapter createTrackAdapter() {
        return new TrackCursorAdapter(getActivity(), null, this);
    }
}
