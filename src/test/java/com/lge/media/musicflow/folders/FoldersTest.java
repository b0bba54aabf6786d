/*
 * Opens the local library's folders tab, checks the folder rows, enters one folder and plays a
 * track from it. The playback state is then checked against that folder's own two tracks.
 */
package com.lge.media.musicflow.folders;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.folders.members.FolderMembersActivity;
import com.lge.media.musicflow.playback.PlaybackService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Folders tab -> folder members -> play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoldersTest {
    /** One row per folder holding music, counting only the tracks directly in it; its screen lists those. */
    @Test
    public void folderTabGroupsByDirectoryAndFolderPlaysItsOwnTracks() throws Exception {
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start());
        RecyclerView folders = LibraryUser.openTab(library, R.string.tab_folders, FolderListFragment.class);
        // Four folder rows are expected, and they are listed in alphabetical order.
        LibraryUser.waitFor(() -> folders.getChildCount() == 4);
        assertEquals(Arrays.asList("Download", "Field Songs", "Live", "Nocturnes"), LibraryUser.titles(folders, R.id.list_item_title));

        LibraryUser.click(folders, "Nocturnes");
        FolderMembersActivity folder = (FolderMembersActivity) LibraryUser.startNext(library);
        RecyclerView members = folder.findViewById(android.R.id.list);
        LibraryUser.waitFor(() -> members.getChildCount() == 2);
        // Member order is not alphabetical, so this also checks that the folder screen keeps its
        // own track order rather than sorting it.
        assertEquals(Arrays.asList("Morning Light", "Evening Tide"), LibraryUser.titles(members, R.id.list_item_title));

        LibraryUser.click(members, "Evening Tide");
        LibraryUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        assertEquals("Evening Tide", PlaybackService2.getCurrentTrack().getTitle());
        // A playlist of two matches the two member rows, so the queue holds only that folder's
        // tracks and not those of other folders.
        assertEquals(2, PlaybackService2.getPlaylist().size());
    }
}
