/*
 * Lists the device's genres from two loaders: loader 0 returns genre ids and names, and loader 1
 * returns the ids of all music tracks. When both cursors are present, onLoadFinished starts a
 * GenreCursorTask that builds a MatrixCursor off the main thread. That cursor holds one row (id,
 * name, music-member count) per genre with at least one music track, plus a -2 row for music
 * tracks found in no genre. On completion the task swaps the cursor into the adapter and publishes
 * the leftover ids as memberIds. onItemClick passes those ids to GenreMembersActivity, and
 * onMenuItemClick uses them to load the no-genre tracks.
 */
package com.lge.media.musicflow.genres;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.MediaListFragment;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.common.Track;
import com.lge.media.musicflow.genres.members.GenreMembersActivity;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@MediaListFragment.ListOption
public class GenresFragment extends CursorMediaFragment {

	/**
	 * Columns for loader 0, the genre list.
	 */
	private static final String[] GENRE_PROJECTION = {
		MediaStore.Audio.Genres._ID, 
		MediaStore.Audio.Genres.NAME
	};
	/**
	 * Loader 1 only needs track ids, which become the starting set of ids for the no-genre row.
	 */
	private static final String[] ID_PROJECTION = { 
		MediaStore.Audio.AudioColumns._ID
	};
	
	/**
	 * Set to true when a task starts in onLoadFinished and back to false near the end of the
	 * background build.
	 */
	public boolean isLoading = false;
	
	private ContentObserver observer;

	/**
	 * Latest cursor from each loader. A task starts only once both are non-null and open.
	 */
	private Cursor genresCursor = null;
	private Cursor membersCursor = null;
	private GenreCursorTask cursorTask;
	
	/**
	 * Set in onCreateLoader, before any task can run, and used as the name of the -2 row.
	 */
	private String unknownGenreName;
	/**
	 * Ids of music tracks in no genre, written by showResult on the main thread. Stays null until
	 * the first build finishes.
	 */
	private ArrayList<String> memberIds;
	
	/**
	 * Queries the genre's member URI for music rows only (is_music not "0"), sorted by upper-cased
	 * title. Each row is converted with toTrack and the cursor is closed. A null or empty query
	 * result gives an empty list. This runs synchronously on the calling thread.
	 */
	private List<AudioItem> loadTracks(long id) {
		List<AudioItem> tracks = new ArrayList<>();
		Cursor cursor = getActivity().getContentResolver()
				.query(MediaStore.Audio.Genres.Members.getContentUri("external", id), 
						AudioItem.projection, "is_music<>?", 
						new String[] { "0" }, "UPPER(title) ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					tracks.add(toTrack(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return tracks;
	}
	
	public static GenresFragment newInstance() {
		return new GenresFragment();
	}
	
	/**
	 * Collects the music tracks that belong to no genre, sorted by title. The cursor is closed here.
	 */
	private List<AudioItem> loadUnknownTracks() {
		List<AudioItem> tracks = new ArrayList<>();
		// With no ids there is nothing to query, so an empty list is returned without touching the
		// resolver.
		if (memberIds == null || memberIds.isEmpty())
			return tracks;
		// One "?" per id is joined into the selection, and the ids are bound as arguments. For
		// example, three ids give "_id IN (?,?,?)".
		Cursor cursor = getActivity().getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						AudioItem.projection,
						MediaStore.Audio.Media._ID + " IN (" + TextUtils.join(",", Collections.nCopies(memberIds.size(), "?")) + ")",
						memberIds.toArray(new String[0]), "UPPER(title) ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					tracks.add(toTrack(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return tracks;
	}
	
	/**
	 * Id 0 loads genres sorted by upper-cased name with UNICODE collation, and id 1 loads the ids
	 * of music tracks. Any other id throws, so only the ids returned by getLoaderIds are expected.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		unknownGenreName = getString(R.string.genre_unknown);
		switch (id) {
		case 0:
			return new android.support.v4.content.CursorLoader(getActivity(), MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, 
					GENRE_PROJECTION, null, null, "UPPER(name) COLLATE UNICODE ASC");
		case 1:
			return new android.support.v4.content.CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					ID_PROJECTION, "is_music <>?", 
	                new String[] { "0" }, "UPPER(title) COLLATE UNICODE ASC");
		default:
			throw new RuntimeException();
		}
	}
	
	/**
	 * Reads each field by column name, so the cursor must carry the id, title, artist, album,
	 * duration, album id, data, size and mime columns. The art URI is derived from the album id
	 * through AudioItem.albumArtUri, and the data path is parsed as a Uri.
	 */
	public AudioItem toTrack(Cursor cursor) {
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
		int mimeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
        
        final long albumId = cursor.getLong(albumIdColumn);
        return new AudioItem(
        		cursor.getLong(idColumn), 
        		cursor.getString(titleColumn),
        		cursor.getString(albumColumn), 
        		AudioItem.albumArtUri(albumId), 
        		cursor.getString(artistColumn), 
        		cursor.getLong(durationColumn),
        		albumId, 
        		Uri.parse(cursor.getString(dataColumn)),
        		cursor.getLong(sizeColumn),
        		cursor.getString(mimeColumn));
	}

	@Override
	protected CursorMediaAdapter newAdapter() {
		return newGenreAdapter();
	}

	/**
	 * Must match the ids handled in onCreateLoader and onLoadFinished.
	 */
	@Override
	protected int[] getLoaderIds() {
		return new int[] {0, 1};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The Handler is created on the thread running onCreate, so onChange runs there. Returning
		// true from deliverSelfNotifications makes changes caused by this app also call loadData.
		observer = new ContentObserver(new Handler()) {
			@Override
			public boolean deliverSelfNotifications() {
                return true;
            }

			@Override
			public void onChange(boolean selfChange) {
				loadData();
			}
		};
	}

	@Override
	public void onItemClick(View view, int position, long id) {
		// Reads the genre id and name from the clicked row of the adapter's cursor, which is the
		// MatrixCursor built by the task.
		Cursor cursor = (Cursor) ((GenreAdapter) adapter).getCursorAt(position);
		long genreId = cursor.getLong(
				cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
		String name = cursor.getString(
				cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));

		Intent intent = new Intent(getActivity(), GenreMembersActivity.class);
		intent.putExtra("key_id", genreId);
		intent.putExtra("key_name", name);
		// The -2 row groups the tracks that belong to no genre
		if (genreId == -2L) {
			intent.putStringArrayListExtra("genre_members", memberIds);
		}
		// The activity is started with request code 2.
		getActivity().startActivityForResult(intent, 2);
	}
	
	protected GenreAdapter newGenreAdapter() {
		return new GenreAdapter(getActivity(), null, this);
	}
	
	/**
	 * Builds the genre list in the background. Its three fields shadow the fragment's same-named
	 * fields, and only showResult copies memberIds back to the fragment.
	 */
	private class GenreCursorTask extends AsyncTask<Void, Void, Cursor> {
		
		private Cursor genresCursor;
		private Cursor membersCursor;
		private ArrayList<String> memberIds;
		
		public GenreCursorTask(Cursor genres, Cursor members) {
			// The cursors returned by DeviceUtils.copyCursor are the ones read in buildCursor and
			// closed at its end.
			genresCursor = DeviceUtils.copyCursor(genres);
			membersCursor = DeviceUtils.copyCursor(members);
		}
		
		/**
		 * Example: music tracks 1, 2 and 3, where genre Rock has members 1 and 2. Rock gets a row
		 * with count 2, and memberIds is left with [3], so the -2 row gets count 1. If the
		 * activity is gone, an empty cursor is returned and memberIds stays null.
		 */
		protected Cursor buildCursor(Void... argv) {
			MatrixCursor cursor = new MatrixCursor(Track.PLAYLIST_PROJECTION);
			if (getActivity() != null) {
				ContentResolver contentResolver = getActivity().getContentResolver();
				memberIds = new ArrayList<>();
				if (membersCursor != null) {
					if (membersCursor.moveToFirst()) {
						int idColumn = membersCursor.getColumnIndex(MediaStore.Audio.Media._ID);
						do {
							// The cancel checks stop each loop early, so a cancelled task stops
							// querying. The cursors are still closed at the end.
							if (isCancelled())
								break;
							memberIds.add(membersCursor.getString(idColumn));
						} while(membersCursor.moveToNext());
					}
				}
				if (genresCursor != null) {
					if (genresCursor.moveToFirst()) {
                        int genreIdColumn = genresCursor.getColumnIndex(MediaStore.Audio.Genres._ID);
                        int genreNameColumn = genresCursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
			            Cursor genreMembers;
                        do {
                        	if (isCancelled())
    							break;
			            	// One member query is made per genre, for music rows only.
			            	genreMembers = contentResolver.query(
			            		MediaStore.Audio.Genres.Members.getContentUri(
			            				"external", genresCursor.getLong(genreIdColumn)),
	                            null, "is_music <>?", new String[] { "0" }, null);
			            	if (genreMembers != null) {
				            	// A genre with no music members gets no row.
				            	if (genreMembers.moveToFirst()) {
				            		cursor.newRow()
				            			.add(genresCursor.getString(genreIdColumn))
				            			.add(genresCursor.getString(genreNameColumn))
				            			.add(genreMembers.getCount());
				                    int idColumn = genreMembers.getColumnIndex(MediaStore.Audio.Genres.Members._ID);
				                    do {
				                    	// Each member's id is removed from the all-tracks list, so
				                    	// what remains after the loop are the tracks in no genre.
				                    	// A track in several genres is removed the first time, and
				                    	// the later removals find nothing.
				                    	memberIds.remove(genreMembers.getString(idColumn));
				                    } while (genreMembers.moveToNext());		                
				                }
				            	genreMembers.close();
			            	}
                        } while (genresCursor.moveToNext());
                    }
				}
				// Remaining ids belong to no genre and are listed under the unknown genre
				if (!memberIds.isEmpty()) {
					cursor.newRow().add(-2)
							.add(unknownGenreName)
							.add(memberIds.size());
				}
				// The observer and the notification URI on the media table make later media
				// changes call onChange and so loadData.
				cursor.registerContentObserver(observer);
				cursor.setNotificationUri(contentResolver, 
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				isLoading = false;
			}
			// Both cursors are closed whether or not the activity was present.
			if (genresCursor != null)
				genresCursor.close();
			if (membersCursor != null)
				membersCursor.close();
			return cursor;
		}
		
		@Override
		protected Cursor doInBackground(Void... argv) {
			return buildCursor(argv);
		}
		
		protected void showResult(Cursor result) {
			// memberIds is published before the cursor swap, so clicks on the new -2 row send the
			// matching ids.
			GenresFragment.this.memberIds = memberIds;
			if (adapter != null)
				((GenreAdapter) adapter).swapCursor(result);
			setEmptyView();
			setProgressBarVisibility(false);
		}
		
		/**
		 * A cancelled build is not shown. Only the progress bar is hidden.
		 */
		protected void showCancelled(Cursor cursor) {
			setProgressBarVisibility(false);
		}
		
		@Override
		protected void onPostExecute(Cursor cursor) {
			showResult(cursor);
		}
		
		@Override
		protected void onCancelled(Cursor cursor) {
			showCancelled(cursor);
		}
	}
	
	@Override
	public void onLoadFinished(Loader loader, Cursor cursor) {
		// Stores the cursor by loader id. A task starts only when both stored cursors are present
		// and open, and any running task is cancelled first. The cancelled task then ends through
		// onCancelled instead of onPostExecute, so it does not swap its result into the adapter.
		switch (loader.getId()) {
		case 0:
			genresCursor = cursor;
			break;
		case 1:
			membersCursor = cursor;
			break;
		}
		
		if (genresCursor != null && !genresCursor.isClosed() 
				&& membersCursor != null && !membersCursor.isClosed()) {
			if (cursorTask != null && !cursorTask.isCancelled()) {
				cursorTask.cancel(true);
			}
			
			cursorTask = new GenreCursorTask(genresCursor, membersCursor);
			cursorTask.execute();
			// The progress bar is shown only when mProgressBarRequested is 0.
			if (mProgressBarRequested == 0)
				setProgressBarVisibility(true);
			isLoading = true;
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Acts on the row at selectedPosition. Its tracks are loaded synchronously before the menu
		// item is checked.
		if (selectedPosition >= 0) {
			Cursor cursor = (Cursor) ((GenreAdapter) adapter).getCursorAt(selectedPosition);
			long genreId = cursor.getLong(
	        		cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
			// The -2 row has no genre URI, so its tracks are looked up by the no-genre ids.
			List<AudioItem> items = genreId == -2L ? loadUnknownTracks() : loadTracks(genreId);
	        if (items != null && !items.isEmpty()) {
				switch (item.getItemId()) {
	            // action_close consumes the click without doing anything.
	            case R.id.action_close:
	                return true;
	            case R.id.play:
	                playList(items);
	                return true;
	            case R.id.add_to_playlist:
	                addListToPlaylist(items);
	                return true;
	            case R.id.play_next:
	                playNextList(items);
	                return true;
	            case R.id.add_to_now_playing_list:
	                addListToQueue(items);
	                return true;
	            default:
	                break;
				}
	        }
        }
		// Reached when no row is selected, the row has no tracks, or the item id is not one of
		// those above.
		return super.onMenuItemClick(item);
    }

	@Override
	protected MediaListAdapter createAdapter() {
		// Returns the same adapter type as newAdapter.
		return newGenreAdapter();
	}
}
