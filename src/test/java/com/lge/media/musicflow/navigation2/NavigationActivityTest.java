/*
 * Covers two routes into a library section: the navigation menu started for a result, and the
 * player's source dialog. The menu finishes with RESULT_OK for a chosen row or RESULT_CANCELED on
 * back. The test passes that result to MainActivity by hand, and MainActivity then starts
 * SubActivity for the chosen section. The main looper is idled after each start so that rows exist
 * before they are read.
 */
package com.lge.media.musicflow.navigation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MainActivityTest;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
    @Test
    public void chosenSectionOpensInSubActivity() {
        MainActivity main = MainActivityTest.startAgreed();
        // Holds the menu's intent and request code, used both to build NavigationActivity and to
        // return its result to main.
        ShadowActivity.IntentForResult menu = MainActivityTest.openMenu(main);
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, menu.intent).setup().get();
        // Runs posted work so the RecyclerView rows are laid out; without this, row() could get
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 of the change-device list is the one that leads to the local music library, as the
        // fragment check at the end shows.
        row(navigation, R.id.recyclerview_change_device, 1).performClick();
        assertTrue(navigation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(navigation).getResultCode());

        // Robolectric does not pass the result back by itself, so the navigation result is handed
        // to main here.
        shadowOf(main).receiveResult(menu.intent, Activity.RESULT_OK, shadowOf(navigation).getResultIntent());
        ShadowActivity.IntentForResult sub = shadowOf(main).getNextStartedActivityForResult();
        // 18 is the request code main uses to start SubActivity; the menu itself uses 3.
        assertEquals(18, sub.requestCode);
        SubActivity subActivity = Robolectric.buildActivity(SubActivity.class, sub.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subActivity.getSupportFragmentManager().findFragmentByTag("LocalMusicLibraryFragment").isVisible());
    }

    @Test
    public void menuMarksTheCallersSectionAndBackChoosesNothing() {
        MainActivity main = MainActivityTest.startAgreed();
        ShadowActivity.IntentForResult menu = MainActivityTest.openMenu(main);
        assertEquals(3, menu.requestCode);
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, menu.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int highlight = ContextCompat.getColor(navigation, R.color.multiroom_highlight);
        // The caller's section is marked by giving row 0's title the highlight colour; a row in
        // the manual list is checked to stay unhighlighted.
        assertEquals(highlight, title(row(navigation, R.id.recyclerview_change_device, 0)).getCurrentTextColor());
        assertTrue(highlight != title(row(navigation, R.id.recyclerview_manual, 0)).getCurrentTextColor());

        navigation.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(navigation).getResultCode());
        // With a cancelled result, main must start nothing.
        shadowOf(main).receiveResult(menu.intent, Activity.RESULT_CANCELED, shadowOf(navigation).getResultIntent());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void playersSourceDialogOpensTheChosenSection() {
        MainActivity main = MainActivityTest.startAgreed();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.playback_panel_navigation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView sources = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(2, sources.getCount());    // no speaker: only music cover and this phone
        // Item 1 is "this phone", which maps to the local library section in the extra checked
        // below.
        shadowOf(sources).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult sub = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SubActivity.class.getName(), sub.intent.getComponent().getClassName());
        assertEquals(R.id.nav_local_library, sub.intent.getIntExtra("navigation_drawer_item_position", -1));
    }

    /**
     * findViewByPosition returns null for a row that is not laid out, so callers idle the looper
     * first.
     */
    private static android.view.View row(Activity activity, int list, int position) {
        return ((RecyclerView) activity.findViewById(list)).getLayoutManager().findViewByPosition(position);
    }

    private static TextView title(android.view.View row) {
        return row.findViewById(R.id.textview_title);
    }
}
