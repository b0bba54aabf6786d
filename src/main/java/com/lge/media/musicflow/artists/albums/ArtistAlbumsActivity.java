/*
 * Shows the albums of one artist by hosting an ArtistAlbumsFragment in the container view. On
 * first launch the Artist is built from intent extras; after recreation it comes from saved state,
 * and onSaveInstanceState writes it back under the same key. The action bar's add-to-playlist and
 * add-to-now-playing items are forwarded to that fragment along with its current selection.
 */
package com.lge.media.musicflow.artists.albums;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lge.media.musicflow.BaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.model.Artist;

@BaseActivity.ScreenConfig
public class ArtistAlbumsActivity extends BaseActivity {
	private Artist artist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes priority over intent extras, so a recreated activity reuses the
		// parcelled Artist rather than rebuilding it.
		if (savedInstanceState != null) {
			artist = savedInstanceState.getParcelable("key_artist");
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				artist = new Artist(bundle.getLong("key_id"), bundle.getString("key_name"),
						(Uri) bundle.getParcelable("key_image"));
			}
		}
			
		// With neither saved state nor extras, artist stays null and no fragment is added.
		if (artist != null)
			getSupportFragmentManager().a().a(R.id.container, ArtistAlbumsFragment.newInstance(artist)).c();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When inflateOptionsMenu returns true, the action bar is restored and the menu is shown;
		// otherwise the superclass decides.
		if (inflateOptionsMenu(R.menu.ab_albums_list, menu)) {
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The cast relies on the container holding an ArtistAlbumsFragment, which onCreate adds
		// only when an artist was resolved.
		ArtistAlbumsFragment frag = (ArtistAlbumsFragment) getSupportFragmentManager().a(R.id.container);
		switch (item.getItemId()) {
		case R.id.add_to_playlist:
			frag.addToPlaylist(frag.getSelectedItems());
			return true;
		case R.id.add_to_now_playing_list:
			frag.addToNowPlayingList(frag.getSelectedItems());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("key_artist", artist);

		super.onSaveInstanceState(outState);
	}
}
