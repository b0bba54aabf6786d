/*
 * Drives one song through the local player panel, then checks that its favourite and playlist
 * choices show up in the playlists hub. The test starts the main screen and plays a song to get a
 * library screen. It expands the sliding panel from its collapsed mini player, checks the track
 * fields and the lyrics toggle, marks the song as favourite and adds it to a new playlist. It then
 * closes the library and reads both back from the Favorites and My playlists tabs. The library
 * field is set once and used by tap and text, so it must be assigned before either helper is
 * called.
 */
package com.lge.media.musicflow.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.playlists.PlaylistsFragment;
import com.lge.media.musicflow.playlists.PlaylistsTabHostActivity;
import com.lge.media.musicflow.playlists.favorites.FavoritesFragment;
import com.lge.media.musicflow.playlists.userplaylists.UserPlaylistsFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The player panel for local playback - mini and full player, lyrics, favourite, add to playlist. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerPanelTest {
    private SubActivity library;

    /**
     * Every tap is followed by LibraryUser.idle before returning, so each assertion after a tap
     * reads the screen only after that step.
     */
    private void tap(int id) {
        library.findViewById(id).performClick();
        LibraryUser.idle();
    }

    /**
     * The cast is unchecked, so the id must belong to a TextView or a subclass; any other view
     * throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) library.findViewById(id)).getText().toString();
    }

    @Test
    public void panelShowsTrackAndLyricsAndKeepsFavouriteAndPlaylist() throws Exception {
        MainActivity main = LibraryUser.start();
        library = LibraryUser.playSong(main, "Morning Light");
        assertEquals("Morning Light - Ada Lane", text(R.id.playback_panel_track_info));

        SlidingUpPanelLayout panel = library.findViewById(R.id.sliding_up_panel_layout);
        // The panel is seen as COLLAPSED before the tap, so the later wait for EXPANDED proves
        // that the tap opened it.
        LibraryUser.waitForScreen(library, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED);
        tap(R.id.playback_panel_play_info_layout);
        LibraryUser.waitForScreen(library, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals(Arrays.asList("Morning Light", "Ada Lane", "Nocturnes"),
                Arrays.asList(text(R.id.playback_control_track_title), text(R.id.playback_control_track_artist),
                        text(R.id.playback_control_track_album)));

        // Lyrics can be empty when the panel opens, so the test polls for non-empty text; the
        // expected value is two lines joined by a newline.
        LibraryUser.waitFor(() -> !text(R.id.playback_lyrics).isEmpty());
        assertEquals("Morning comes\nlight on the water", text(R.id.playback_lyrics));
        // The cover tap shows the lyrics scroll, and a tap on the lyrics hides it again as
        // INVISIBLE rather than GONE.
        tap(R.id.playback_cover_art);
        assertEquals(View.VISIBLE, library.findViewById(R.id.playback_lyrics_scroll).getVisibility());
        tap(R.id.playback_lyrics);
        assertEquals(View.INVISIBLE, library.findViewById(R.id.playback_lyrics_scroll).getVisibility());

        tap(R.id.playback_edit_cue);
        tap(R.id.playback_favorite_btn);
        assertTrue(library.findViewById(R.id.playback_favorite_btn).isSelected());
        assertEquals(library.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());

        // The first positive press leads to a dialog with a text field, where Mix is typed; a
        // second positive press confirms it, and the toast reports the addition.
        tap(R.id.playback_add_btn);
        LibraryUser.dialogButton(DialogInterface.BUTTON_POSITIVE);
        LibraryUser.find(LibraryUser.dialog().getWindow().getDecorView(), EditText.class).setText("Mix");
        LibraryUser.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(library.getString(R.string.added_to_playlist), ShadowToast.getTextOfLatestToast());
        // Finishing the library returns to main, whose favorites tile starts the playlists hub
        // that startNext hands back.
        library.finish();

        main.findViewById(R.id.favorites).performClick();
        PlaylistsTabHostActivity hub = (PlaylistsTabHostActivity) LibraryUser.startNext(main);
        PlaylistsFragment tabs = LibraryUser.fragment(hub, PlaylistsFragment.class);
        RecyclerView favorites = LibraryUser.page(tabs, FavoritesFragment.class);
        // Each tab is polled for exactly one row, so any extra entry fails the count before the
        // titles are compared.
        LibraryUser.waitFor(() -> favorites.getChildCount() == 1);
        assertEquals(Arrays.asList("Morning Light"), LibraryUser.titles(favorites, R.id.list_item_title));

        // The same tabs fragment serves both pages; clicking the tab with the My playlists title
        // switches to the second one.
        LibraryUser.click(hub.findViewById(R.id.tabs), hub.getString(R.string.playlist_my_playlists));
        RecyclerView playlists = LibraryUser.page(tabs, UserPlaylistsFragment.class);
        LibraryUser.waitFor(() -> playlists.getChildCount() == 1);
        assertEquals(Arrays.asList("Mix"), LibraryUser.titles(playlists, R.id.list_item_title));
    }
}
