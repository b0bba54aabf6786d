/*
 * Selects a sound bar in the speaker list, then checks that both equalizer dialogs show and change
 * what that speaker holds. Two speakers are registered and the list is opened. The bar is picked,
 * and the test waits until the media route service reports the bar's address as the current route.
 * The effect dialog from openEffects is stepped from Standard to Bass and confirmed. It is then
 * reopened, and its tone button opens the tone dialog, where treble is dragged from 6 to 8 and
 * confirmed. The bar's equalizer array is read after each OK: index 0 holds the effect and index 2
 * the treble.
 */
package com.lge.media.musicflow.playback.equalizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.InetAddress;

import speaker.Speaker;
import speaker.Speakers;

/**
 * The player's sound effect dialog and the sound bar's tone dialog show the selected speaker's
 * equalizer and set it; what OK confirms is what the speaker keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalEqualizerDialogTest {
    private Speakers speakers;
    private SubActivity list;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void soundEffectAndToneAreReadAndSetOnTheSpeaker() throws Exception {
        speakers = new Speakers();
        // The bar is kept so its equalizer can be read back; the second speaker makes the list
        // hold two rows.
        Speaker bar = speakers.add(new Speaker(InetAddress.getByName("127.0.0.2"), "Sound bar", "LAS750M", 2, true));
        speakers.add(new Speaker(InetAddress.getByName("127.0.0.3"), "Speaker 2", "NP8340", 1, false));
        list = SpeakerUser.openSpeakerList(SpeakerUser.start(speakers));
        RecyclerView rows = list.findViewById(android.R.id.list);
        SpeakerUser.waitFor(() -> rows.getChildCount() == 2);
        LibraryUser.click(rows, "Sound bar");
        // The dialogs act on the current route, so no dialog is opened until that route's address
        // is the bar's.
        SpeakerUser.waitFor(() -> bar.address.equals(MediaBaseActivity.getMediaRouteService().getCurrentRoute().getAddress()));

        // the effect the speaker has, one step on, OK
        DialogFragment effects = openEffects();
        TextView effect = effects.getDialog().findViewById(R.id.text_eqtype);
        View next = effects.getDialog().findViewById(R.id.btn_eq_right_arrow);
        assertEquals("Standard", effect.getText().toString());
        next.performClick();
        // Before OK is pressed, the wait requires both the Bass label and an enabled arrow, not
        // just the label.
        SpeakerUser.waitFor(() -> "Bass".contentEquals(effect.getText()) && next.isEnabled());
        button(effects, DialogInterface.BUTTON_POSITIVE);
        // The check is the value the speaker keeps, not the label: Bass confirmed by OK shows up
        // as 1 at index 0.
        SpeakerUser.waitFor(() -> bar.getEqualizer()[0] == 1);

        // the tone dialog: treble up two steps, OK
        effects = openEffects();
        assertEquals("Bass", ((TextView) effects.getDialog().findViewById(R.id.text_eqtype)).getText().toString());
        effects.getDialog().findViewById(R.id.test_tone_button).performClick();
        LibraryUser.idle();
        // The tone dialog is looked up by its fragment tag in the same manager that holds the
        // effect dialog.
        DialogFragment tone = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("tone_control_dialog");
        SeekBar treble = tone.getDialog().findViewById(R.id.treble_custom_progressbar);
        // Treble starts at 6 as read from the bar, so a drag to 8 is two steps up.
        SpeakerUser.waitFor(() -> treble.getProgress() == 6);
        drag(treble, 8);
        button(tone, DialogInterface.BUTTON_POSITIVE);
        SpeakerUser.waitFor(() -> bar.getEqualizer()[2] == 8);
        // The full array fixes effect 1 and treble 8 together with the other two entries, 6 and
        // 20.
        assertArrayEquals(new int[] {1, 6, 8, 20}, bar.getEqualizer());
    }

    /**
     * Calls SpeakerUser.look on both sides of the click, then finds the dialog by tag; the cast
     * assumes a DialogFragment, and an unknown tag gives null.
     */
    private DialogFragment openEffects() {
        SpeakerUser.look();
        list.findViewById(R.id.playback_eq_button).performClick();
        LibraryUser.idle();
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("external_equalizer_dialog");
        SpeakerUser.look();
        return dialog;
    }

    /**
     * The cast requires the fragment's dialog to be an AlertDialog before its button of the given
     * kind is clicked.
     */
    private static void button(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        LibraryUser.idle();
    }

    /**
     * Plays a user drag by hand: it takes the listener from the Robolectric shadow and calls
     * start, progress with fromUser true, then stop, in that order. setProgress alone reports
     * fromUser as false and never signals the end of tracking.
     */
    private static void drag(SeekBar bar, int to) {
        SeekBar.OnSeekBarChangeListener listener = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(to);
        listener.onProgressChanged(bar, to, true);
        listener.onStopTrackingTouch(bar);
        LibraryUser.idle();
    }
}
