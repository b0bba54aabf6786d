/*
 * Builds a user playlist from the songs tab, then works it through the playlist hub and its
 * members screen. The first add makes Road: positive button, a name field, then a second positive
 * press. addToPlaylist then picks Road for two more songs. In the hub the playlist is opened and
 * one member is moved down. Another is removed from its overflow, one is deleted through a
 * long-press selection, and the last is played. Finally the playlist itself is deleted. Each step
 * waits on a row count or title before asserting, since the lists change after the action returns.
 */
package com.lge.media.musicflow.playlists;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.LocalLibraryFragment;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.playlists.userplaylists.UserPlaylistsFragment;
import com.lge.media.musicflow.playlists.userplaylists.members.UserPlaylistMembersActivity;
import com.lge.media.musicflow.playlists.userplaylists.members.UserPlaylistMembersFragment;
import com.lge.media.musicflow.tracks2.TrackListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** My playlists - made and filled with the add-to-playlist dialog, then opened from the music-cover tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserPlaylistsTest {
    /**
     * Opens the song's overflow add action, then picks the named playlist from the dialog's
     * ListView by comparing each row's text1 with the name. contentEquals compares the
     * CharSequence without turning it into a String. On a match it performs an item click with the
     * row's position and id and returns after idling; a name never matched throws AssertionError.
     */
    private static void addToPlaylist(Fragment songs, String song, String playlist) {
        LibraryUser.overflow(songs, song, R.id.add_to_playlist);
        ListView playlists = LibraryUser.dialog().findViewById(android.R.id.list);
        // the dialog lists the playlists once its loader has read them
        LibraryUser.waitFor(() -> LibraryUser.find(playlists, playlist) != null);
        for (int i = 0; i < playlists.getCount(); i++) {
            if (playlist.contentEquals(((android.widget.TextView) playlists.getChildAt(i).findViewById(android.R.id.text1)).getText())) {
                playlists.performItemClick(playlists.getChildAt(i), i, playlists.getItemIdAtPosition(i));
                LibraryUser.idle();
                return;
            }
        }
        throw new AssertionError("no playlist " + playlist);
    }

    @Test
    public void playlistIsMadeFilledReorderedEditedPlayedAndDeleted() throws Exception {
        MainActivity main = LibraryUser.start();
        SubActivity library = LibraryUser.openLocalLibrary(main);
        RecyclerView songList = LibraryUser.openTab(library, R.string.tab_songs, TrackListFragment.class);
        // All six songs must be laid out before the overflow helpers search rows by title.
        LibraryUser.waitFor(() -> songList.getChildCount() == 6);
        // The overflow helpers take a Fragment, so the songs page fragment is taken from the
        // library fragment.
        Fragment songs = LibraryUser.pageFragment(LibraryUser.fragment(library, LocalLibraryFragment.class), TrackListFragment.class);

        // Hills takes the naming path: positive press, Road typed into the dialog's EditText, then
        // positive again.
        LibraryUser.overflow(songs, "Hills", R.id.add_to_playlist);
        LibraryUser.dialogButton(DialogInterface.BUTTON_POSITIVE);
        (LibraryUser.find(LibraryUser.dialog().getWindow().getDecorView(), EditText.class)).setText("Road");
        LibraryUser.dialogButton(DialogInterface.BUTTON_POSITIVE);
        addToPlaylist(songs, "River Song", "Road");
        addToPlaylist(songs, "Demo Take", "Road");
        // Finishing the library returns to main, where the user playlist tile opens the hub.
        library.finish();

        main.findViewById(R.id.user_playlist).performClick();
        PlaylistsTabHostActivity hub = (PlaylistsTabHostActivity) LibraryUser.startNext(main);
        Fragment playlistsTab = LibraryUser.pageFragment(LibraryUser.fragment(hub, PlaylistsFragment.class), UserPlaylistsFragment.class);
        RecyclerView playlists = playlistsTab.getView().findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> playlists.getChildCount() == 1);
        LibraryUser.click(playlists, "Road");
        UserPlaylistMembersActivity road = (UserPlaylistMembersActivity) LibraryUser.startNext(hub);
        RecyclerView members = road.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> members.getChildCount() == 3);
        // Members are listed in the order they were added.
        assertEquals(Arrays.asList("Hills", "River Song", "Demo Take"), LibraryUser.titles(members, R.id.list_item_title));

        // Move down on Hills swaps it with River Song; the wait is on the new first title because
        // the list updates after the click.
        members.findContainingItemView(LibraryUser.find(members, "Hills")).findViewById(R.id.list_item_move_down).performClick();
        LibraryUser.waitFor(() -> "River Song".equals(LibraryUser.titles(members, R.id.list_item_title).get(0)));
        assertEquals(Arrays.asList("River Song", "Hills", "Demo Take"), LibraryUser.titles(members, R.id.list_item_title));

        // Removing River Song from its overflow leaves Hills and Demo Take, still in that order.
        LibraryUser.overflow(LibraryUser.fragment(road, UserPlaylistMembersFragment.class), "River Song", R.id.remove_from_playlist);
        LibraryUser.waitFor(() -> members.getChildCount() == 2);
        assertEquals(Arrays.asList("Hills", "Demo Take"), LibraryUser.titles(members, R.id.list_item_title));

        // The long press starts a selection on Hills, and that selection's delete action removes
        // it, leaving one row.
        LibraryUser.longClick(members, "Hills");
        LibraryUser.selectionAction(LibraryUser.fragment(road, UserPlaylistMembersFragment.class), R.id.action_delete);
        LibraryUser.waitFor(() -> members.getChildCount() == 1);

        // Playing from the members list queues only what the playlist holds, which is now one
        // track.
        LibraryUser.click(members, "Demo Take");
        LibraryUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        assertEquals("Demo Take", PlaybackService2.getCurrentTrack().getTitle());
        assertEquals(1, PlaybackService2.getPlaylist().size());
        // Once the members screen is closed, the playlist is deleted from the hub's overflow; an
        // adapter count of 0 shows it is gone.
        road.finish();

        LibraryUser.overflow(playlistsTab, "Road", R.id.delete_playlist);
        LibraryUser.waitFor(() -> playlists.getAdapter().getItemCount() == 0);
    }
}
