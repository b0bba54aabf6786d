/*
 * Plays songs on the local player with next and previous, then reads the history pages that the
 * playlists hub shows. The first test checks that the timeline lists plays newest first, repeats
 * included. It also checks that most played orders by count and gives the count on the second line
 * of each description. The second test makes 32 plays and checks that the timeline holds 30 of
 * them. Both tests share the main and library fields: tap works on library, and openHub finishes
 * library before clicking a tile on main.
 */
package com.lge.media.musicflow.playlists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.playlists.mostplayed.MostPlayedFragment;
import com.lge.media.musicflow.playlists.timeline.TimelineFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

/** Timeline and most played, written by local playback and shown from the music-cover tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
    private MainActivity main;
    private SubActivity library;

    private void tap(int id) {
        // The main looper is advanced 300 ms before each click, so successive next or previous
        // presses are spaced apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        library.findViewById(id).performClick();
        LibraryUser.idle();
    }

    private PlaylistsFragment openHub(int tileId) {
        // The library is closed first so the tile is clicked on the main screen; the activity
        // startNext returns is cast to the hub.
        library.finish();
        main.findViewById(tileId).performClick();
        return LibraryUser.fragment((PlaylistsTabHostActivity) LibraryUser.startNext(main), PlaylistsFragment.class);
    }

    @Test
    public void playsShowNewestFirstOnTimelineAndByCountInMostPlayed() throws Exception {
        main = LibraryUser.start();
        library = LibraryUser.playSong(main, "Demo Take");
        tap(R.id.playback_next_button);
        tap(R.id.playback_next_button);
        tap(R.id.playback_prev_button);
        // Demo Take, then next twice and previous once, gives four plays: Demo Take, Evening Tide,
        // Hills, Evening Tide. The timeline shows them newest first.
        assertEquals("Evening Tide", PlaybackService2.getCurrentTrack().getTitle());

        PlaylistsFragment hub = openHub(R.id.timeline);
        RecyclerView timeline = LibraryUser.page(hub, TimelineFragment.class);
        LibraryUser.waitFor(() -> timeline.getChildCount() == 4);
        assertEquals(Arrays.asList("Evening Tide", "Hills", "Evening Tide", "Demo Take"), LibraryUser.titles(timeline, R.id.list_item_title));

        LibraryUser.click(hub.getActivity().findViewById(R.id.tabs), hub.getString(R.string.playlist_most_played));
        RecyclerView mostPlayed = LibraryUser.page(hub, MostPlayedFragment.class);
        LibraryUser.waitFor(() -> mostPlayed.getChildCount() == 3);
        // Evening Tide leads with two plays, followed by Demo Take and Hills with one each, in the
        // order asserted.
        assertEquals(Arrays.asList("Evening Tide", "Demo Take", "Hills"), LibraryUser.titles(mostPlayed, R.id.list_item_title));
        // The first row's description is split on newlines, and its second line must equal the
        // plural text for 2.
        assertEquals(hub.getResources().getQuantityString(R.plurals.playlist_played_times, 2, 2),
                LibraryUser.titles(mostPlayed, R.id.list_item_desc).get(0).split("\n")[1]);
    }

    /** The timeline keeps the newest 30 plays. */
    @Test
    public void timelineKeepsTheNewestThirtyPlays() throws Exception {
        main = LibraryUser.start();
        library = LibraryUser.playSong(main, "Demo Take");
        // The first play plus 31 next presses makes 32 plays, two more than the timeline keeps.
        for (int i = 0; i < 31; i++) {
            tap(R.id.playback_next_button);
        }
        // 31 steps from Demo Take land on Evening Tide, which must be the timeline's first row.
        assertEquals("Evening Tide", PlaybackService2.getCurrentTrack().getTitle());

        RecyclerView timeline = LibraryUser.page(openHub(R.id.timeline), TimelineFragment.class);
        // The adapter count is checked instead of the child count, since 30 rows need not all be
        // laid out.
        LibraryUser.waitFor(() -> timeline.getAdapter().getItemCount() == 30);
        assertEquals("Evening Tide", LibraryUser.titles(timeline, R.id.list_item_title).get(0));
    }
}
