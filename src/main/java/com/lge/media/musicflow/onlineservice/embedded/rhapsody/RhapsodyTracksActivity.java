/*
 * Hosts one album's track-list fragment and fills the parallax header from that album. On a fresh
 * start it reads the album, a new-release flag and a type string from the intent extras, then adds
 * either the new-release list fragment or the library album-tracks fragment to R.id.container.
 * setParallaxHeader fills the artist name, release year and artwork, and resumes the postponed
 * transition once the image load ends.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedMediaListActivity;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.library.RhapsodyLibraryArtistAlbumTracksFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyTracksListFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyAlbum;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.squareup.picasso.Callback;

@MediaBaseActivity2.Parallax
public class RhapsodyTracksActivity extends EmbeddedMediaListActivity {

    public static final String KEY_TYPE = "type";
    public static final String KEY_ALBUM = "rhapsody_album";
    public static final String KEY_NEW_RELEASE = "new_release";

    /**
     * Album taken from the intent extras; onSaveInstanceState writes it to the saved state under
     * KEY_ALBUM.
     */
    private RhapsodyAlbum mAlbum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation. After recreation the FragmentManager restores the fragment
        // already added, so adding it here again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            mAlbum = (RhapsodyAlbum) args.getSerializable(KEY_ALBUM);

            // getBoolean returns false when the extra is absent, which selects the library
            // fragment.
            if (args.getBoolean(KEY_NEW_RELEASE)) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, RhapsodyTracksListFragment.newInstance(mAlbum))
                        .commit();
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, RhapsodyLibraryArtistAlbumTracksFragment.newInstance(mAlbum))
                        .commit();
            }
            // mCPType is assigned only on this first-creation path.
            mCPType = args.getString(KEY_TYPE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_ALBUM, mAlbum);
        super.onSaveInstanceState(outState);
    }

    public void setParallaxHeader(RhapsodyAlbum album) {
        // Does nothing unless the activity is in parallax mode.
        if (mIsParallaxed) {
            final ImageView headerBackgroundImage = (ImageView) findViewById(R.id.header_background);
            final ImageView headerImage = (ImageView) findViewById(R.id.header_image);
            TextView headerSubTitle = (TextView) findViewById(R.id.track_header_sub_title);
            TextView headerDesc = (TextView) findViewById(R.id.track_header_desc);
            headerSubTitle.setText(album.primaryArtistDisplayName);
            headerDesc.setText(String.valueOf(album.releaseYear));

            // Both callbacks start the postponed transition, so a failed image load does not leave
            // the transition waiting.
            AlbumArtUtils.loadAlbumArtPair(
                    this,
                    headerImage,
                    headerBackgroundImage,
                    Uri.parse(album.albumArt162x162Url),
                    new Callback() {
                        @Override
                        public void onSuccess() {
                            scheduleStartPostponedTransition(headerImage);
                        }

                        @Override
                        public void onError() {
                            scheduleStartPostponedTransition(headerImage);
                        }
                    });
        }
    }
}
