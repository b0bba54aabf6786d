/*
 * Robolectric tests, drawn with native graphics, of two local-library states. In the first, the
 * album page shows the permission view until storage access is granted, then loads its list. In
 * the second, the songs and albums pages of a phone without music show their empty views.
 */
package com.lge.media.musicflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.albums.AlbumListFragment;
import com.lge.media.musicflow.tracks2.TrackListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The local library's states besides a filled list: storage not allowed yet, and no music. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryStatesTest {
    /**
     * Goes from the activity's LocalLibraryFragment to its child page of the given type. It
     * returns the page's root view so the permission and empty views can be found, not just the
     * list.
     */
    private static View page(SubActivity library, Class<? extends android.support.v4.app.Fragment> type) {
        return LibraryUser.pageFragment(LibraryUser.fragment(library, LocalLibraryFragment.class), type).getView();
    }

    /** Without storage access the tabs show the permission view and ask for access; granting it loads them. */
    @Test
    public void libraryAsksForStorageAndLoadsOnceAllowed() throws Exception {
        // The phone has music, but the storage permission has not been granted.
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start(true, false));
        View albums = page(library, AlbumListFragment.class);
        assertEquals(View.VISIBLE, albums.findViewById(R.id.permission_view).getVisibility());
        assertEquals(View.GONE, albums.findViewById(android.R.id.list).getVisibility());

        // The settings link should open the app's details screen in system settings.
        albums.findViewById(R.id.go_to_permission_settings_text).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(library).getNextStartedActivity().getAction());

        // The activity itself requested the permission, with storage as the first entry.
        ShadowActivity.PermissionsRequest request = shadowOf(library).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted in the package manager as well as in the reported result, so a
        // later permission check by the app agrees with the grant results.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        library.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView list = albums.findViewById(android.R.id.list);
        // Loading runs off the main thread, so waitFor polls until the three album rows are laid
        // out.
        LibraryUser.waitFor(() -> list.getChildCount() == 3);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, albums.findViewById(R.id.permission_view).getVisibility());
    }

    /** A phone without music shows the empty view in the tabs. */
    @Test
    public void libraryWithoutMusicShowsEmptyState() throws Exception {
        // No audio files on storage, but access is already allowed, so the empty state comes from
        // the absence of music, not from the permission.
        SubActivity library = LibraryUser.openLocalLibrary(LibraryUser.start(false, true));
        // The songs tab is tapped so its page is the one shown before its views are inspected.
        LibraryUser.openTab(library, R.string.tab_songs, TrackListFragment.class);
        View songs = page(library, TrackListFragment.class);
        LibraryUser.waitFor(() -> songs.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, songs.findViewById(android.R.id.list).getVisibility());
        assertEquals(0, ((RecyclerView) songs.findViewById(android.R.id.list)).getAdapter().getItemCount());
        // isShown also requires every ancestor to be visible, so the albums page's empty view is
        // shown as well.
        assertTrue(page(library, AlbumListFragment.class).findViewById(R.id.empty_view).isShown());
    }
}
