package com.lge.media.musicflow.speaker;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.List;

import speaker.Speaker;
import speaker.Speakers;

/**
 * The connected speakers screen, against two speakers and a sound bar: group and ungroup
 * (the grouping dialog), the input function (the function dialog) and surround channels (the sound bar's
 * channel dialog); the speakers' state shows each change, and the list follows it. Then the group requests
 * of a swipe that takes one speaker out of a group.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerListFragmentTest {
    private Speakers speakers;
    private SubActivity list;
    private RecyclerView rows;

    @After
    public void leave() {
        SpeakerUser.leave(speakers);
    }

    @Test
    public void groupUngroupFunctionAndSurround() throws Exception {
        speakers = new Speakers();
        Speaker one = speakers.add(new Speaker(InetAddress.getByName("127.0.0.2"), "Speaker 1", "NP8540", 1, false));
        Speaker two = speakers.add(new Speaker(InetAddress.getByName("127.0.0.3"), "Speaker 2", "NP8340", 1, true));
        Speaker bar = speakers.add(new Speaker(InetAddress.getByName("127.0.0.4"), "Sound bar", "LAS750M", 2, false));
        list = SpeakerUser.openSpeakerList(SpeakerUser.start(speakers));
        rows = list.findViewById(android.R.id.list);
        SpeakerUser.waitFor(() -> rows.getChildCount() == 3);

        // group Speaker 1 with the other two: GROUP_SET to each, the master's last address octet as group id
        grouping("Speaker 1", "Speaker 2", "Sound bar");
        SpeakerUser.waitFor(() -> one.getRole() == Speaker.MASTER && two.getRole() == Speaker.SLAVE
                && bar.getRole() == Speaker.SLAVE);
        assertEquals(List.of(2, 2, 2), List.of(one.getGroupId(), two.getGroupId(), bar.getGroupId()));
        SpeakerUser.waitFor(() -> rows.getChildCount() == 1 && slaves("Speaker 1").containsAll(List.of("Speaker 2", "Sound bar")));

        // take the sound bar out: the rest is set again, the sound bar gets a destroy
        grouping("Speaker 1", "Sound bar");
        SpeakerUser.waitFor(() -> bar.getRole() == Speaker.INDIVIDUAL);
        assertEquals(Speaker.SLAVE, two.getRole());
        assertEquals(1, bar.received("GROUP_DESTROY").size());
        SpeakerUser.waitFor(() -> rows.getChildCount() == 2 && slaves("Speaker 1").equals(List.of("Speaker 2")));

        // ungroup: with no slave left the master's group is destroyed
        grouping("Speaker 1", "Speaker 2");
        SpeakerUser.waitFor(() -> one.getRole() == Speaker.INDIVIDUAL && two.getRole() == Speaker.INDIVIDUAL);
        SpeakerUser.waitFor(() -> rows.getChildCount() == 3);

        // input function of Speaker 2
        row("Speaker 2").findViewById(R.id.list_item_function_button).performClick();
        DialogFragment functions = dialog("function_selection_dialog");
        SpeakerUser.tapRow(scrollTo(functions, "AUX"), "AUX");
        SpeakerUser.waitFor(() -> two.getFunction() == SourceType.AUX.id);
        SpeakerUser.waitFor(() -> SpeakerUser.texts(row("Speaker 2")).contains("AUX"));

        // surround: the sound bar with Speaker 1 on the left and Speaker 2 on the right
        row("Sound bar").findViewById(R.id.list_item_channel_button).performClick();
        DialogFragment channels = dialog("channel_dialog");
        rowOf(scrollTo(channels, "Speaker 1"), "Speaker 1").findViewById(R.id.surround_left_radio).performClick();
        rowOf(scrollTo(channels, "Speaker 2"), "Speaker 2").findViewById(R.id.surround_right_radio).performClick();
        ok(channels);
        SpeakerUser.waitFor(() -> bar.getRole() == Speaker.SURROUND_MASTER && one.getRole() == Speaker.SURROUND_SLAVE
                && two.getRole() == Speaker.SURROUND_SLAVE);
        assertEquals(List.of(0, 1, 2), List.of(bar.getChannel(), one.getChannel(), two.getChannel()));
        SpeakerUser.waitFor(() -> rows.getChildCount() == 1 && slaves("Sound bar").containsAll(List.of("Speaker 1", "Speaker 2")));
    }

    @Test
    public void swipingOneSpeakerOutOfAGroupKeepsTheOthersGrouped() throws Exception {
        speakers = Speakers.start(3);
        Speaker one = speakers.get(0);
        Speaker two = speakers.get(1);
        Speaker three = speakers.get(2);
        speakers.group(one, two, three);
        list = SpeakerUser.openSpeakerList(SpeakerUser.start(speakers));
        rows = list.findViewById(android.R.id.list);
        SpeakerUser.waitFor(() -> rows.getChildCount() == 1 && slaves("Speaker 1").size() == 2);

        swipe(rowOf(row("Speaker 1").findViewById(R.id.list_item_slave_list), "Speaker 3"));
        SpeakerUser.waitFor(() -> three.getRole() == Speaker.INDIVIDUAL);
        assertEquals(Speaker.MASTER, one.getRole());
        assertEquals(Speaker.SLAVE, two.getRole());
        SpeakerUser.waitFor(() -> rows.getChildCount() == 2 && slaves("Speaker 1").equals(List.of("Speaker 2")));
    }

    /** A finger swipes the row off to the right. */
    private static void swipe(View row) {
        RecyclerView list = (RecyclerView) row.getParent();
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10 + list.getWidth(), y, 0));
        LibraryUser.idle();
    }

    /** The grouping dialog of the master's row: tap the named speakers (checking or unchecking them), OK. */
    private void grouping(String master, String... toggle) {
        SpeakerUser.look();
        row(master).findViewById(R.id.list_item_grouping_button).performClick();
        DialogFragment grouping = dialog("grouping_dialog");
        for (String name : toggle) {
            LibraryUser.click(scrollTo(grouping, name), name);
        }
        ok(grouping);
    }

    /** Scrolls the dialog's list until the row showing the text is on screen; the list it is in. */
    private static View scrollTo(DialogFragment dialog, String text) {
        ListView listView = dialog.getDialog().getWindow().getDecorView().findViewById(android.R.id.list);
        for (int i = 0; i < listView.getCount() && LibraryUser.find(listView, text) == null; i++) {
            listView.setSelection(i);
            LibraryUser.idle();
        }
        return listView;
    }

    private View row(String name) {
        return rowOf(rows, name);
    }

    private static View rowOf(View parent, String name) {
        View view = LibraryUser.find(parent, name);
        while (view != null && !(view.getParent() instanceof RecyclerView || view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private List<String> slaves(String master) {
        View row = row(master);
        return row == null ? List.of() : SpeakerUser.texts(row.findViewById(R.id.list_item_slave_list));
    }

    private DialogFragment dialog(String tag) {
        LibraryUser.idle();
        return (DialogFragment) list.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void ok(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryUser.idle();
    }
}
