/*
 * Sets up a media screen in one of two layouts, chosen by whether the concrete activity class
 * carries the Parallax annotation. onCreate records that choice in mIsParallaxed. The flag then
 * decides whether setParallaxHeader fills the header views and whether the home button finishes
 * through the shared-element transition. On Lollipop and later, a parallax screen also registers a
 * playback-panel slide listener that tints the status bar, and onDestroy unregisters that
 * listener. finish always plays a left-to-right slide animation.
 */
package com.lge.media.musicflow;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.common.Album;
import com.lge.media.musicflow.common.Artist;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.common.MediaItem;
import com.lge.media.musicflow.common.Playlist;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.util.DeviceUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class MediaBaseActivity2 extends MediaBaseActivity {

    public static final String TRANSITION_HEADER_IMAGE = "transition:header:image";
    /**
     * Set once in onCreate and false before then. Gates the header filling and the home-button
     * behaviour.
     */
    protected boolean mIsParallaxed;
    /**
     * Non-null only for parallax activities on Lollipop and later. onDestroy unregisters the
     * listener only when it is non-null.
     */
    private SlidingUpPanelLayout.PanelSlideListener mPanelSlideListener = null;

    /**
     * Used for defining Activity using Parallax header.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Parallax {
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the closing uses these slide animations instead of the
        // default one.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this comes before
        // super.onCreate and setupMediaContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        // Parallax has RUNTIME retention, so it can be read here by reflection. Parallax is not
        // @Inherited, so only a class annotated itself is seen, not a subclass of one.
        mIsParallaxed = getClass().isAnnotationPresent(Parallax.class);
        if (mIsParallaxed) {
            setupMediaContentView(R.layout.activity_media_parallax,  false, true);

            // Window.setStatusBarColor exists only from API 21, so older devices get no status-bar
            // tinting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int colorPrimaryDark = DeviceUtils.getThemeColor(this, R.attr.colorPrimaryDark, 0);
                mPanelSlideListener = new SlidingUpPanelLayout.SimplePanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                        // Only a fully open panel (offset exactly 1.0) gets the dark primary
                        // color. An offset of 0.99 still leaves the status bar transparent.
                        getWindow().setStatusBarColor(slideOffset == 1.0f ? colorPrimaryDark : Color.TRANSPARENT);
                    }

                    @Override
                    public void onPanelHidden(View panel) {
                        getWindow().setStatusBarColor(Color.TRANSPARENT);
                    }

                    @Override
                    public void onPanelExpanded(View panel) {
                        getWindow().setStatusBarColor(colorPrimaryDark);
                    }

                    @Override
                    public void onPanelCollapsed(View panel) {
                        getWindow().setStatusBarColor(Color.TRANSPARENT);
                    }
                };
                registerPlaybackPanelListener(mPanelSlideListener);
            }
        } else {
            setupMediaContentView(R.layout.activity_media, false, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When inflateOptionsMenu reports false, the default menu handling is used. Otherwise the
        // action bar is restored and the menu is shown.
        if (!inflateOptionsMenu(R.menu.ab_media_list, menu)) {
            return super.onCreateOptionsMenu(menu);
        } else {
            restoreActionBar();
            return true;
        }
    }

    @Override
    public void onDestroy() {
        if (mPanelSlideListener != null) {
            unregisterPlaybackPanelListener(mPanelSlideListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Looked up before the switch but used only by the select item.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Parallax screens on Lollipop and later finish after the reverse shared-element
                // transition. All other cases take the plain finish with its slide animation.
                if(mIsParallaxed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    android.support.v4.app.ActivityCompat.finishAfterTransition(this);
                }else{
                    finish();
                }
                return true;

            case R.id.media_select_menu_item:
                // The item is consumed (returns true) even when the fragment does not implement
                // Refreshable.
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).onRefreshDone();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setParallaxHeader(MediaItem item) {
        // Does nothing on non-parallax screens, so the header views are looked up only in the
        // parallax layout. The title is always set. Types are tested in order and the first match
        // wins. An Artist sets only the cover, so its subtitle and description keep whatever text
        // they had.
        if(mIsParallaxed) {
            ImageView backgroundView = (ImageView) findViewById(R.id.header_background);
            ImageView imageView = (ImageView) findViewById(R.id.header_image);
            TextView titleView = (TextView) findViewById(R.id.track_header_title);
            TextView subTitleView = (TextView) findViewById(R.id.track_header_sub_title);
            TextView descView = (TextView) findViewById(R.id.track_header_desc);
            Uri cover = null;
            titleView.setText(item.getTitle());
            if (item instanceof Album) {
                Album album = (Album) item;
                cover = album.getCoverArt();
                subTitleView.setText(album.getArtist());
                // getQuantityString uses the count both to pick the plural form and as the format
                // argument, so a count of 1 and a count of 12 get different wordings.
                String desc = getResources().getQuantityString(R.plurals.number_of_songs, album.getSongCount(), album.getSongCount());
                descView.setText(desc);
            } else if (item instanceof Artist) {
                Artist artist = (Artist) item;
                cover = artist.getArtwork();
            } else if (item instanceof Playlist) {
                Playlist playlist = (Playlist) item;
                cover = playlist.getArtwork();
                subTitleView.setText(playlist.getPath());
                String desc = getResources().getQuantityString(R.plurals.number_of_songs, playlist.getItemCount(), playlist.getItemCount());
                descView.setText(desc);
            } else if (item instanceof AudioItem) {
                AudioItem audioItem = (AudioItem) item;
                cover = audioItem.getArtUri();
                subTitleView.setText(audioItem.getAlbum());
                String desc = audioItem.getArtist();
                descView.setText(desc);
            }
            // cover stays null when the item is none of the four types. Both callbacks are empty,
            // so the load's success or failure changes nothing here.
            AlbumArtUtils.loadAlbumArtPair(this, imageView, backgroundView, cover, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }
            });
        }
    }
}
