/*
 * Checks when MainActivity shows the dialog fragment tagged music_library_terminated_guide_dialog.
 * It does not show on a start that leaves the install time untouched, it shows for an install
 * dated 20 November 2016, and it does not show again once confirmed. The install time is written
 * into the package info before the activity is built, and the looper is drained before each lookup
 * so that a queued dialog has been added.
 */
package com.lge.media.musicflow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lge.media.musicflow.widget.DialogQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTerminatedDialogTest {
    private static final String TAG = "music_library_terminated_guide_dialog";

    @Test
    public void noticeShowsOnceAndOnlyToEarlyInstalls() {
        // DialogQueue is emptied first so the test starts with no queued dialogs.
        DialogQueue.clear();
        assertNull(notice(MainActivityTest.startAgreed()));

        MainActivity main = startInstalledOn(2016, 11, 20);
        DialogFragment notice = notice(main);
        assertTrue(notice.getDialog().isShowing());
        ((AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
                .getBoolean("musiclibrary_guide_popup_shown_key", false));
        assertFalse(DialogQueue.isDialogShowing());

        // A third start with the same install date shows nothing, because the saved flag is set.
        assertNull(notice(startInstalledOn(2016, 11, 20)));
    }

    private static MainActivity startInstalledOn(int year, int month, int day) {
        MainActivityTest.agree();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = new GregorianCalendar(year, month - 1, day).getTimeInMillis();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static DialogFragment notice(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(TAG);
    }
}
