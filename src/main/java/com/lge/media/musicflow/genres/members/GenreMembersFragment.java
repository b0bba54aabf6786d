/*
 * Lists the tracks of one genre. onCreate reads the arguments set by newInstance. When memberIds
 * is present, onCreateLoader queries the media table for exactly those ids; otherwise it queries
 * the genre's member URI for music tracks, and both are sorted by title. Outside action mode, a
 * tap plays the adapter's items from the tapped position. onActivityCreated sets the action bar
 * title to the genre name, with the unknown-genre string as fallback.
 */
package com.lge.media.musicflow.genres.members;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.Converter;
import com.lge.media.musicflow.ItemsProvider;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.common.Track;
import com.lge.media.musicflow.widget.cursor.AlbumArtLoader;

import java.util.ArrayList;
import java.util.List;

public class GenreMembersFragment extends CursorMediaFragment 
		implements Converter<Cursor, AudioItem>, ItemsProvider {

	private long genreId;
	private String genreName;
	private List<String> memberIds = null;

	public static GenreMembersFragment newInstance(long id, String name, 
			ArrayList<String> memberIds) {
		GenreMembersFragment instance = new GenreMembersFragment();
		Bundle args = new Bundle();
		args.putLong("key_id", id);
		args.putString("key_name", name);
		args.putStringArrayList("genre_members", memberIds);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The ids are written straight into the selection, so no arguments are passed. For
		// example, ids "4" and "9" give "_id IN (4, 9)".
		if (memberIds != null) {
			return new AlbumArtLoader(getActivity(), 
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					AudioItem.projection, "_id IN (" + TextUtils.join(", ", memberIds) + ")", 
					null, "UPPER(title) COLLATE UNICODE ASC");
		} else {
			// Only music rows (is_music not "0") of the given genre are loaded, with
			// Track.SONG_PROJECTION.
			return new AlbumArtLoader(getActivity(), 
					MediaStore.Audio.Genres.Members.getContentUri("external", genreId), 
					Track.SONG_PROJECTION, "is_music <>?", new String[] { "0" }, 
					"UPPER(title) COLLATE UNICODE ASC");
		}
	}

	/**
	 * Converts the current row to an AudioItem. Unlike GenresFragment.toTrack, it reads the art
	 * URI from the "album_art" column instead of deriving it from the album id.
	 */
	public AudioItem convert(Cursor cursor) {
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
		int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
		int mimeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
		int albumArtColumn = cursor.getColumnIndex("album_art");
        
		return new AudioItem(
				cursor.getLong(idColumn), 
				cursor.getString(titleColumn),
				cursor.getString(albumColumn), 
				Uri.parse(cursor.getString(albumArtColumn)), 
				cursor.getString(artistColumn), 
				cursor.getLong(durationColumn),
				cursor.getLong(albumIdColumn), 
				Uri.parse(cursor.getString(dataColumn)),
				cursor.getLong(sizeColumn),
				cursor.getString(mimeColumn));
	}
	
	@Override
	public List<AudioItem> getItems() {
		// Delegates to the adapter, so it returns whatever items the adapter currently holds.
		return ((GenreMembersAdapter) adapter).getItems();
	}
	
	@Override
	public void onItemClick(View view, int position, long id) {
		// Outside action mode, a tap plays the adapter's whole list starting at the tapped
		// position. Otherwise the base class handles the tap.
		if (actionMode == null) {
			((MediaBaseActivity) getActivity()).playTrack(
					((GenreMembersAdapter) adapter).getItems(), position);
		} else {
			super.onItemClick(view, position, id);
		}
	}
	
	@Override
	public CursorMediaAdapter newAdapter() {
		return createMembersAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The same fallback that GenreAdapter uses for null or empty names, so the title matches
		// the list row that was tapped.
		if (genreName == null || genreName.isEmpty()) {
			genreName = getString(R.string.genre_unknown);
		}
		setActionBarTitle(genreName);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// Expects the arguments set by newInstance. A missing "key_id" reads as 0, and a missing
		// "genre_members" leaves memberIds null, which selects the genre-URI query.
		genreId = arguments.getLong("key_id");
		genreName = arguments.getString("key_name");
		memberIds = arguments.getStringArrayList("genre_members");
	}

	@Override
	public MediaListAdapter createAdapter() {
		return createMembersAdapter();
	}
	
	public GenreMembersAdapter createMembersAdapter() {
		// Both adapter hooks create this same adapter with no cursor, and this fragment as its
		// item listener.
		return new GenreMembersAdapter(getActivity(), null, this);
	}
}
