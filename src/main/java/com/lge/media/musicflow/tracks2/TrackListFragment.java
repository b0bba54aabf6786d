/*
 * Lists the music files in external MediaStore storage, sorted by title, and plays the list from
 * the tapped track. A loader supplies the cursor and a TrackCursorAdapter binds it to rows.
 * convert turns a row into an AudioItem for the Converter interface. Taps start playback outside
 * action mode and go to the base selection handling inside it.
 */
package com.lge.media.musicflow.tracks2;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.Converter;
import com.lge.media.musicflow.CursorMediaAdapter;
import com.lge.media.musicflow.CursorMediaFragment;
import com.lge.media.musicflow.ItemsProvider;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.MediaListFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.widget.cursor.AlbumArtLoader;

import java.util.List;

@MediaListFragment.ListOption
public class TrackListFragment extends CursorMediaFragment implements
        Converter<Cursor, AudioItem>, ItemsProvider {

    public static TrackListFragment newInstance() {
        return new TrackListFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The selection is_music <> ? with "0" keeps rows whose is_music flag is not zero.
        // UPPER(title) makes the ascending sort ignore case, so "abc" and "ABC" sort together.
        return new AlbumArtLoader(getActivity(),
                                  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                  AudioItem.projection,
                                  "is_music <>?",
                                  new String[]{"0"},
                                  "UPPER(title) COLLATE UNICODE ASC");
    }

    /**
     * Function to convert cursor to audio item
     */
    @Override
    public AudioItem convert(Cursor cursor) {
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int mimeTypeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

        int albumArtColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);

        // The argument order differs from the column lookups above: album comes before album art
        // and artist. The DATA path is parsed into a Uri, and album art must be non-null for
        // Uri.parse.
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
                cursor.getString(mimeTypeColumn)
        );
    }

    @Override
    public List<AudioItem> getItems() {
        // This cast holds because both adapter factories below return a TrackCursorAdapter.
        return ((TrackCursorAdapter)adapter).getItems();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Outside action mode, a tap hands the whole item list and the tapped position to the
        // activity to play. During action mode the base class handles the tap.
        if(actionMode == null) {
            ((MediaBaseActivity)getActivity()).playTrack(((TrackCursorAdapter)adapter).getItems(), position);
        } else {
            super.onItemClick(view, position, id);
        }
    }
    @Override
    protected CursorMediaAdapter newAdapter() {
        return createTrackAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's media list menu items.
        menu.clear();
        inflater.inflate(R.menu.ab_media_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initFastScroller(view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The select item calls onRefreshDone. Any other item returns false so other handlers can
        // take it.
        if (item.getItemId() == R.id.media_select_menu_item) {
            onRefreshDone();
            return true;
        }

        return false;
    }

    @Override
    protected MediaListAdapter createAdapter() {
        return createTrackAdapter();
    }

    protected TrackCursorAdapter createTrackAdapter() {
        // The adapter starts with a null cursor.
        return new TrackCursorAdapter(getActivity(), null, this);
    }

}
