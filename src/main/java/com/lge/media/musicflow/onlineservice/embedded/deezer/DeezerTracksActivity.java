/*
 * Shows the track list for one Deezer album, artist or playlist passed in the launching intent. On
 * first creation it reads that item, picks the matching tracks fragment and adds it to the
 * container. The fragment later calls setParallaxHeader with its item to fill the header title and
 * cover. The cover load then starts the postponed transition, whether the image loads or not.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedMediaListActivity;
import com.lge.media.musicflow.onlineservice.embedded.Thumbnailable;
import com.lge.media.musicflow.onlineservice.embedded.deezer.albums.DeezerAlbumTracksFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.artists.DeezerArtistTracksFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerAlbum;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerArtist;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerItems;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerPlaylist;
import com.lge.media.musicflow.onlineservice.embedded.deezer.playlists.DeezerPlaylistTracksFragment;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.squareup.picasso.Callback;

@MediaBaseActivity2.Parallax
public class DeezerTracksActivity extends EmbeddedMediaListActivity {

	/**
	 * Intent extra holding the serializable item whose tracks are shown; an item that is not an
	 * album, artist or playlist adds no fragment.
	 */
	public static final String KEY_ITEM = "deezer_item";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on first creation: after recreation the fragment manager restores the fragment
		// already added, so adding it again would stack a second copy. mCPType is also set only on
		// this path.
		if (savedInstanceState == null) {
			DeezerItems deezerItem = (DeezerItems) getIntent().getExtras().getSerializable(KEY_ITEM);

			if(deezerItem instanceof DeezerAlbum){
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				DeezerItemFragment fragment = DeezerAlbumTracksFragment.newInstance((DeezerAlbum) deezerItem);
				transaction.add(R.id.container, fragment).commit();
			}
			else if(deezerItem instanceof DeezerArtist){
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				DeezerItemFragment fragment = DeezerArtistTracksFragment.newInstance((DeezerArtist) deezerItem);
				transaction.add(R.id.container, fragment).commit();
			}
			else if(deezerItem instanceof DeezerPlaylist){
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				DeezerItemFragment fragment = DeezerPlaylistTracksFragment.newInstance((DeezerPlaylist) deezerItem);
				transaction.add(R.id.container, fragment).commit();
			}

			mCPType = getString(R.string.deezer);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the intent's item under its own key before the superclass saves the rest of the
		// state.
		outState.putSerializable("key_album", getIntent().getSerializableExtra(KEY_ITEM));
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called by the tracks fragments with their item. Albums set both title and subtitle, with an
	 * empty subtitle when there is no artist. Artists and playlists set only the title and leave
	 * the subtitle view as it was.
	 */
	public void setParallaxHeader(DeezerItems deezerItem) {
		// There is nothing to fill when the activity has no parallax header.
		if (!mIsParallaxed)
			return;

		final ImageView backgroundView = (ImageView) findViewById(R.id.header_background);
		final ImageView frontHeaderImage = (ImageView) findViewById(R.id.header_image);

		TextView titleView = (TextView) findViewById(R.id.track_header_title);
		TextView subTitleView = (TextView) findViewById(R.id.track_header_sub_title);
		TextView descView = (TextView) findViewById(R.id.track_header_desc);

		String title = "";
		String subTitle = "";

		if (deezerItem instanceof DeezerAlbum) {
			DeezerAlbum album = (DeezerAlbum) deezerItem;
			title = album.title;
			subTitle = album.artist != null ? album.artist.name : "";
			titleView.setText(title);
			subTitleView.setText(subTitle);
		} else if (deezerItem instanceof DeezerArtist) {
			title = ((DeezerArtist) deezerItem).name;
			titleView.setText(title);
		} else if (deezerItem instanceof DeezerPlaylist) {
			title = ((DeezerPlaylist) deezerItem).title;
			titleView.setText(title);
		}

		// Only items that expose a thumbnail URL get cover art; for example, a thumbnail URL U is
		// requested as U?size=500.
		if(deezerItem instanceof Thumbnailable ) {
			// Request the larger cover image for the header
			Uri uri = Uri.parse(((Thumbnailable) deezerItem).getThumbnailUrl() + "?size=500");
			// Both callbacks start the postponed transition, so a failed image load does not leave
			// the screen waiting.
			AlbumArtUtils.loadAlbumArtPair(this, frontHeaderImage, backgroundView, uri, new Callback() {
				@Override
				public void onSuccess() {
					scheduleStartPostponedTransition(frontHeaderImage);
				}

				@Override
				public void onError() {
					scheduleStartPostponedTransition(frontHeaderImage);
				}
			});
		}
	}
}
