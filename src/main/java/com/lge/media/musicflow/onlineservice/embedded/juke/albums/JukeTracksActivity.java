/*
 * Shows the detail screen for one item passed in the launching intent. On first creation it reads
 * the item and a request type, picks a fragment by the item's runtime type and adds it to
 * R.id.container. setParallaxHeader fills the header's sub title, description and pair of images
 * from an album or playlist, and returns at once when the activity is not parallaxed. When the
 * header art load finishes, whether or not it succeeds, the postponed transition is scheduled on
 * the header image.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.albums;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedMediaListActivity;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeAlbum;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeItem;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukePlaylist;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;
import com.lge.media.musicflow.onlineservice.embedded.juke.playlists.JukePlaylistFragment;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.util.DeviceUtils;
import com.squareup.picasso.Callback;

@MediaBaseActivity2.Parallax
public class JukeTracksActivity extends EmbeddedMediaListActivity {

    /**
     * Intent extra holding the item as a Parcelable JukeItem; onCreate reads it, and
     * onSaveInstanceState reads it again from the intent.
     */
    public static final String KEY_ITEM = "juke_item";
    /**
     * Intent extra holding an int that is passed unchanged to the chosen fragment; 1 is used when
     * the extra is missing.
     */
    public static final String KEY_REQUEST_TYPE = "request_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, because after recreation the fragment manager restores the
        // fragment already added, and adding again would stack a second one in the container.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            JukeItem item = intent.getParcelableExtra(KEY_ITEM);
            int requestType = intent.getIntExtra(KEY_REQUEST_TYPE, 1);
            FragmentTransaction transaction;
            // Albums and tracks both open JukeAlbumFragment through its two newInstance overloads,
            // and playlists open JukePlaylistFragment; a null item or any other JukeItem subtype
            // matches no branch, so no fragment is added.
            if (item instanceof JukeAlbum) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container, JukeAlbumFragment.newInstance((JukeAlbum) item, requestType)).commit();
            } else if (item instanceof JukeTrack) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container, JukeAlbumFragment.newInstance((JukeTrack) item, requestType)).commit();
            } else if (item instanceof JukePlaylist) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container, JukePlaylistFragment.newInstance((JukePlaylist) item, requestType)).commit();
            }
            mCPType = getString(R.string.juke);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the item extra from the launching intent into the saved state under key_album,
        // before the superclass saves its own state.
        outState.putSerializable("key_album", getIntent().getSerializableExtra(KEY_ITEM));
        super.onSaveInstanceState(outState);
    }

    public void setParallaxHeader(JukeItem item) {
        if (!mIsParallaxed) {
            return;
        }

        // setup header images
        ImageView backgroundImage = (ImageView) findViewById(R.id.header_background);
        final ImageView headerImage = (ImageView) findViewById(R.id.header_image);

        // setup header sub title
        TextView subTitle = (TextView) findViewById(R.id.track_header_sub_title);

        // setup header description
        TextView desc = (TextView) findViewById(R.id.track_header_desc);

        String baseUri = "";
        if (item instanceof JukeAlbum) {
            JukeAlbum album = (JukeAlbum) item;
            baseUri = album.getThumbnailUrl();

            String releaseYear = album.getReleaseYear();
            String label = album.getLabel();
            int lengthInSeconds = album.getLengthInSeconds();
            int trackNum = album.getTrackCount();
            long durationMillis = lengthInSeconds * 1000;

            subTitle.setText(trackNum + " Tracks" + " - " + DeviceUtils.formatDuration(durationMillis));
            // The visible text uses formatDuration, while the spoken content description uses
            // formatDurationLocalized for the same length.
            subTitle.setContentDescription(trackNum + " Tracks" + " - " + DeviceUtils.formatDurationLocalized(this, durationMillis));
            desc.setText(releaseYear + " - " + label);
        } else if (item instanceof JukePlaylist) {
            JukePlaylist playlist = (JukePlaylist) item;
            baseUri = playlist.getThumbnailUrl();
            // The count is the number of links on the playlist, so 7 links gives "7 Tracks"; a
            // playlist with no links shows the empty-playlist string instead.
            String tracksStr = playlist.getLinks().isEmpty() ? getString(R.string.juke_empty_playlist) : playlist.getLinks().size() + " Tracks";
            subTitle.setText(tracksStr);
            String createdStr = playlist.getCreatedAt();
            // Keeps only the text before the first T, which drops the time part of a timestamp
            // written as date, T, time.
            createdStr = createdStr.substring(0, createdStr.indexOf("T"));
            desc.setText("Created : " + createdStr);
        }

        // Loads the same thumbnail into the header and background views. Both callbacks schedule
        // the postponed transition, so it starts whether the art loads or fails.
        AlbumArtUtils.loadAlbumArtPair(this, headerImage, backgroundImage, Uri.parse(baseUri),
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
