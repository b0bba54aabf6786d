/*
 * Opens the speaker list from MainActivity, builds SubActivity from the intent MainActivity
 * started, and switches sections inside it. Music servers replace the fragment in the container.
 * The Google Cast choice shows a dialog and keeps the current fragment. Choosing the music cover
 * finishes SubActivity with RESULT_OK.
 */
package com.lge.media.musicflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.lge.media.musicflow.speaker.SpeakerListFragment;
import com.lge.media.musicflow.upnp.mediaservers.MediaServerListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubActivityTest {
    @Test
    public void switchesBetweenSectionsInPlace() {
        MainActivity main = MainActivityTest.startAgreed();
        main.openFragment(R.id.nav_speaker_list);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Built from the started intent, so it carries the section id in
        // navigation_drawer_item_position.
        SubActivity sub = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(sub) instanceof SpeakerListFragment);
        // off Wi-Fi the speaker list's guard button says what to do
        assertTrue(((Button) sub.findViewById(R.id.go_to_wifi_settings)).getText().length() > 0);

        sub.openFragment(R.id.nav_music_server);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(sub) instanceof MediaServerListFragment);

        sub.openFragment(R.id.nav_google_cast_services);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog appears in place of a switch, and the music server list stays in the
        // container.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(current(sub) instanceof MediaServerListFragment);

        sub.openFragment(R.id.nav_music_cover);
        // The music cover is not opened in SubActivity; it finishes and hands RESULT_OK back.
        assertTrue(sub.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
    }

    private static Fragment current(SubActivity sub) {
        // Returns whatever fragment currently occupies the container view.
        return sub.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
