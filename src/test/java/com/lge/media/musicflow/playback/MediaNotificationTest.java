/*
 * Plays a track, leaves the app and then works only through the playback service's foreground
 * notification and media session. notification returns the latest foreground notification on every
 * call, so reads made after an action see a rebuilt notification. button finds an action by its
 * localized title. The test pauses, plays and skips from the buttons, checks the session state,
 * opens the player from the content intent, and finally exits from the notification.
 */
package com.lge.media.musicflow.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Media session and media notification, once the user has left the app: its buttons drive the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaNotificationTest {
    private static Notification notification() {
        return shadowOf(MediaBaseActivity.getPlaybackService()).getLastForegroundNotification();
    }

    private static NotificationCompat.Action button(int titleRes) {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < NotificationCompat.getActionCount(notification()); i++) {
            NotificationCompat.Action action = NotificationCompat.getAction(notification(), i);
            // contentEquals compares the String with the action's CharSequence title, which need
            // not be a String.
            if (title.contentEquals(action.getTitle())) {
                return action;
            }
            titles.add(action.getTitle().toString());
        }
        // Listing the titles that were found makes a failure show which buttons the notification
        // had at that moment.
        throw new AssertionError("no button " + title + " in " + titles);
    }

    @Test
    public void leavingTheAppShowsThePlayingTrackWhichOpensThePlayerAndExits() throws Exception {
        LibraryUser.playSong(LibraryUser.start(), "Morning Light");
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
        LibraryUser.leaveApp();

        assertNotNull(notification());
        assertEquals("Morning Light", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(PlaybackService2.getCurrentTrack().getArtist(), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        button(R.string.media_pause).getActionIntent().send();
        LibraryUser.waitFor(() -> !service.isPlaying());
        // Each lookup reads the notification anew, so play is found in the notification rebuilt
        // after pausing.
        button(R.string.media_play).getActionIntent().send();
        LibraryUser.waitFor(service::isPlaying);
        String first = PlaybackService2.getCurrentTrack().getTitle();
        button(R.string.media_next).getActionIntent().send();
        // The test first waits for the track to change, then for the notification's title to catch
        // up with the new track.
        LibraryUser.waitFor(() -> !first.equals(PlaybackService2.getCurrentTrack().getTitle()));
        LibraryUser.waitFor(() -> PlaybackService2.getCurrentTrack().getTitle().contentEquals(
                notification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        // A controller built on the service's session token reads the state that other apps would
        // see.
        MediaControllerCompat session = new MediaControllerCompat(RuntimeEnvironment.getApplication(), PlaybackService2.getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());

        notification().contentIntent.send();
        // The content intent is sent from outside any activity, so the started MainActivity is
        // taken from the application context.
        MainActivity player = (MainActivity) LibraryUser.startNext(RuntimeEnvironment.getApplication());
        SlidingUpPanelLayout panel = player.findViewById(R.id.sliding_up_panel_layout);
        // The player panel must end up expanded once the activity is on screen.
        LibraryUser.waitForScreen(player, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals(PlaybackService2.getCurrentTrack().getTitle(), ((TextView) player.findViewById(R.id.playback_control_track_title)).getText().toString());
        assertTrue(service.isPlaying());

        LibraryUser.leaveApp();
        // The app is left again before exiting, so the exit button is pressed from the
        // notification, and playback must then stop.
        button(R.string.app_exit).getActionIntent().send();
        LibraryUser.idle();
        assertFalse(service.isPlaying());
    }
}
