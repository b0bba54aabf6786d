/*
 * Plays a song from the device library, then sends media key broadcasts, a becoming-noisy
 * broadcast and the foreground notification's delete intent, and checks that the play service's
 * state and current track follow each one. Each broadcast is followed by an idle, so the
 * receiver's work has run before the check. Track changes are awaited with waitFor instead.
 */
package com.lge.media.musicflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.lge.media.musicflow.playback.PlaybackService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Media buttons, headset unplug and the notification's swipe-away reach the player through MediaActionReceiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActionReceiverTest {
    /** The system hands a media key to the app's media button receiver. */
    private static void press(int keyCode) {
        // Every key is sent as a down event and then an up event. The explicit component aims each
        // broadcast at MediaActionReceiver.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MediaActionReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
            LibraryUser.idle();
        }
    }

    private static String current() {
        return PlaybackService2.getCurrentTrack().getTitle();
    }

    @Test
    public void mediaKeysHeadsetUnplugAndNotificationSwipeDriveThePlayer() throws Exception {
        LibraryUser.playSong(LibraryUser.start(), "Evening Tide");
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();

        // Play/pause pauses the running song; the headset hook key then toggles it back to
        // playing.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service.isPlaying());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(service.isPlaying());
        // Next moves from Evening Tide to Hills, and previous returns to it without stopping
        // playback.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        LibraryUser.waitFor(() -> "Hills".equals(current()));
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        LibraryUser.waitFor(() -> "Evening Tide".equals(current()));
        assertTrue(service.isPlaying());

        // An unplugged headset pauses playback; the play key resumes it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        LibraryUser.idle();
        assertFalse(service.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());

        // Once the app is left, swiping the notification away sends its delete intent. Playback
        // stops, but the current track stays the same.
        LibraryUser.leaveApp();
        shadowOf(service).getLastForegroundNotification().deleteIntent.send();
        LibraryUser.idle();
        assertFalse(service.isPlaying());
        assertEquals("Evening Tide", current());
    }
}
