/*
 * Checks that, with two speakers grouped and selected as the current route, a volume key press
 * shows a volume dialog listing both speakers. It then checks that dragging the dialog's group bar
 * raises each speaker by the same amount from what its own bar showed, and that the mute button
 * mutes both. The test starts the speakers itself and keeps them in a field, so the @After method
 * can stop them even when an assertion fails. The helpers send key and touch input through the
 * activity or the bar's listener, then idle so that posted work runs before the next check.
 */
package com.lge.media.musicflow.volume;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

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

import java.util.List;

import speaker.Speaker;
import speaker.Speakers;

/**
 * With a group of two speakers selected, the hardware volume keys and the volume dialog's group bar
 * change both speakers' volume, and its mute button mutes both.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeDialogTest {
    /**
     * Set by the test instead of the constructor, so leave() gets exactly the instance the test
     * started.
     */
    private Speakers speakers;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void volumeKeysAndDialogSetTheGroupsVolumeAndMute() throws Exception {
        speakers = Speakers.start(2);
        Speaker one = speakers.get(0);
        Speaker two = speakers.get(1);
        speakers.group(one, two);
        SubActivity list = SpeakerUser.openSpeakerList(SpeakerUser.start(speakers));
        RecyclerView rows = list.findViewById(android.R.id.list);
        // The grouped pair is expected to show as a single row, which is then clicked by the name
        // Speaker 1.
        SpeakerUser.waitFor(() -> rows.getChildCount() == 1);
        LibraryUser.click(rows, "Speaker 1");
        // Waits until the app's current route has speaker one's address, so the key press below
        // goes to the selected group.
        SpeakerUser.waitFor(() -> one.address.equals(MediaBaseActivity.getMediaRouteService().getCurrentRoute().getAddress()));

        press(list, KeyEvent.KEYCODE_VOLUME_UP);
        // Both speakers are expected at 21 after one press, which shows the key reached every
        // member of the group.
        SpeakerUser.waitFor(() -> one.getVolume() == 21 && two.getVolume() == 21);
        // The dialog is only looked up after the key press, by its fragment tag, so the press is
        // what must have shown it.
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("volume_dialog");
        View window = dialog.getDialog().getWindow().getDecorView();
        assertTrue(SpeakerUser.texts(window).containsAll(List.of("Speaker 1", "Speaker 2")));

        // the group bar moves every speaker by the same step from the volume its own bar shows
        SpeakerUser.look();
        // Expected volumes come from the bars, not the speakers: if the bars show 21 and 21, a
        // drag of +10 must leave both speakers at 31.
        int oneShown = bar(window, "Speaker 1").getProgress();
        int twoShown = bar(window, "Speaker 2").getProgress();
        SeekBar group = window.findViewById(R.id.group_volume_seekbar);
        drag(group, group.getProgress() + 10);
        SpeakerUser.waitFor(() -> one.getVolume() == oneShown + 10 && two.getVolume() == twoShown + 10);

        window.findViewById(R.id.all_speaker_mute).performClick();
        SpeakerUser.waitFor(() -> one.isMuted() && two.isMuted());
    }

    /** The volume bar in the speaker's row of the dialog. */
    private static SeekBar bar(View window, String name) {
        View row = LibraryUser.find(window, name);
        // Climbs from the name's view through its parents until an ancestor holds a view with id
        // volume, which is that row's bar.
        while (row.findViewById(R.id.volume) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.volume);
    }

    private static void press(SubActivity activity, int key) {
        // A down event and an up event together make one complete key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        LibraryUser.idle();
    }

    /** A finger drags the bar's thumb to the value. */
    private static void drag(SeekBar bar, int to) {
        // The Robolectric shadow returns the listener the app registered, so the start, change and
        // stop calls below reach the app's own code in the order a real touch would.
        SeekBar.OnSeekBarChangeListener listener = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(to);
        // fromUser is true so the listener handles this as a drag by the user.
        listener.onProgressChanged(bar, to, true);
        listener.onStopTrackingTouch(bar);
        LibraryUser.idle();
    }
}
