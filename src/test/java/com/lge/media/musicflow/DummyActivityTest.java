/*
 * Checks that when the app's task is removed, the route service starts DummyActivity in a new
 * task, and that the activity finishes as soon as it is set up.
 */
package com.lge.media.musicflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummyActivityTest {
    @Test
    public void swipingTheAppAwayOpensAnActivityThatClosesAtOnce() {
        MainActivity main = MainActivityTest.startAgreed();
        // Runs the work MainActivity posted during start-up before the route service is reached.
        shadowOf(Looper.getMainLooper()).idle();
        MediaBaseActivity.getMediaRouteService().onTaskRemoved(main.getIntent());
        Intent dummy = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
        // Activities started from outside an activity context need FLAG_ACTIVITY_NEW_TASK.
        assertTrue((dummy.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // isFinishing is checked right after setup, so the finish happens during creation.
        assertTrue(Robolectric.buildActivity(DummyActivity.class, dummy).setup().get().isFinishing());
    }
}
