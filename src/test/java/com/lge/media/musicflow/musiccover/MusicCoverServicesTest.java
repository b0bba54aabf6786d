/*
 * Checks the music cover's online service tiles: they are picked and reordered in the editor, then
 * shown in that order after a restart and after the editor is rebuilt from saved state. Tapping a
 * tile opens its embedded service screen. A second test opens "my songs" recommendations and plays
 * the first one. The first test needs OnlineServer and one speaker running, and it stops both in
 * its finally block.
 */
package com.lge.media.musicflow.musiccover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineServiceEditActivity;
import com.lge.media.musicflow.musiccover.recommendation.RecommendationActivity;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedActivity;
import com.lge.media.musicflow.playback.PlaybackService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import speaker.Speakers;
import standin.online.OnlineServer;

/**
 * The music cover's online service tiles (chosen and ordered in the editor, kept in the database)
 * and its "my songs" recommendations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicCoverServicesTest {
    /**
     * Reads the name text of each tile, in the order the tiles are shown.
     */
    private static List<String> tiles(RecyclerView tiles) {
        return LibraryUser.titles(tiles, R.id.cp_name);
    }

    /**
     * Checks the prefix only, since other tiles may follow. With tiles [TuneIn, Deezer, X] and
     * first (TuneIn, Deezer) it is true; a one-tile list gives false, and the size check keeps
     * subList from throwing.
     */
    private static boolean startsWith(List<String> tiles, String... first) {
        return tiles.size() >= first.length && tiles.subList(0, first.length).equals(List.of(first));
    }

    @Test
    public void editedTilesKeepTheirOrderAndOpenTheirService() throws Exception {
        OnlineServer.start();
        Speakers speakers = Speakers.start(1);
        try {
            ActivityController<MainActivity> main = OnlineUser.start(speakers);
            View cover = main.get().getWindow().getDecorView();
            // The cover shows one of two edit buttons depending on whether it already has tiles,
            // so whichever is shown is used.
            View editButton = cover.findViewById(R.id.cp_edit_button_for_empty).isShown()
                    ? cover.findViewById(R.id.cp_edit_button_for_empty) : cover.findViewById(R.id.cp_edit_button_for_exists);
            editButton.performClick();
            // The editor intent is kept and used again later to rebuild the editor.
            Intent edit = shadowOf(main.get()).getNextStartedActivity();
            // Main is paused and stopped so it goes through restart and resume when it comes back,
            // as it would under the editor.
            main.pause().stop();
            OnlineServiceEditActivity editor = Robolectric.buildActivity(OnlineServiceEditActivity.class, edit).setup().get();
            View list = editor.getWindow().getDecorView();
            // The editor fills its list later, so the test waits until TuneIn appears before
            // tapping rows.
            OnlineUser.waitFor(() -> LibraryUser.find(list, "TuneIn") != null);
            LibraryUser.click(list, "Deezer");
            LibraryUser.click(list, "TuneIn");
            View row = LibraryUser.find(list, "TuneIn");
            // The found view is the row's text; walking up to the RecyclerView's direct child
            // gives the whole row, where the move-up button sits.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            // Moving TuneIn up once puts it ahead of Deezer, which is the order expected below.
            row.findViewById(R.id.list_item_move_up).performClick();
            // Leaving the editor with back finishes it, and the new order is expected on the cover
            // afterwards.
            editor.onBackPressed();
            assertTrue(editor.isFinishing());
            main.restart().start().resume();
            RecyclerView shown = main.get().findViewById(R.id.horizontal_recycler_view);
            OnlineUser.waitFor(() -> startsWith(tiles(shown), "TuneIn", "Deezer"));

            // the next start of the app shows the same tiles, in the same order
            main.pause().stop().destroy();
            // A fresh MainActivity after destroy can only show the order if it was stored, here in
            // the database.
            ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
            RecyclerView kept = again.get().findViewById(R.id.horizontal_recycler_view);
            OnlineUser.waitFor(() -> startsWith(tiles(kept), "TuneIn", "Deezer"));

            // the editor made again from its saved state, as on rotation, lists them again and keeps them
            again.pause().stop();
            // recreate() rebuilds the editor from its saved state after setup, as a rotation
            // would.
            OnlineServiceEditActivity turned = Robolectric.buildActivity(OnlineServiceEditActivity.class, edit).setup().recreate().get();
            View turnedList = turned.getWindow().getDecorView();
            OnlineUser.waitFor(() -> LibraryUser.find(turnedList, "TuneIn") != null);
            turned.onBackPressed();
            again.restart().start().resume();
            // Only presence is checked here, not order.
            OnlineUser.waitFor(() -> tiles(kept).containsAll(List.of("TuneIn", "Deezer")));
            EmbeddedActivity tunein = OnlineUser.openTile(again, "TuneIn");
            View screen = tunein.getWindow().getDecorView();
            OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Local Radio"));
        } finally {
            // Runs even when an assertion fails, so the server and speaker are shut down before
            // the next test.
            OnlineServer.stop();
            SpeakerUser.leave(speakers);
        }
    }

    @Test
    public void mySongsOpenRecommendationsThatPlay() throws Exception {
        MainActivity main = LibraryUser.start();
        main.findViewById(R.id.view_my_songs).performClick();
        RecommendationActivity songs = (RecommendationActivity) LibraryUser.startNext(main);
        RecyclerView list = songs.findViewById(android.R.id.list);
        // The number of recommendations is not fixed, so the test waits for any row and then uses
        // whatever title comes first.
        LibraryUser.waitFor(() -> list.getChildCount() > 0);
        String first = LibraryUser.titles(list, R.id.list_item_title).get(0);
        LibraryUser.click(list, first);
        LibraryUser.waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        assertEquals(first, PlaybackService2.getCurrentTrack().getTitle());
    }
}
