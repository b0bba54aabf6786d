package com.lge.media.musicflow.route;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.navigation2.NavigationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import speaker.Speakers;

/**
 * What a user with speakers on the home Wi-Fi does with the app: start it next to the speaker stand-in
 * (stubs/speaker), wait until the speakers are found, open the connected speakers screen.
 */
public final class SpeakerUser {
    private SpeakerUser() {
    }

    /** The agreed app started on the home Wi-Fi, once it has found every speaker of the set. */
    public static MainActivity start(Speakers speakers) throws Exception {
        Device.setUp();
        Device.joinHomeWifi();
        RuntimeEnvironment.getApplication().getSharedPreferences(MediaBaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean("skip_setup_wizard", true).putBoolean("terms_of_use", true)
                .putBoolean("agree_google_cast", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MediaRouteService.getDevices().size() == speakers.all().size());
        return main;
    }

    /**
     * The phone leaves the Wi-Fi, so the app drops its connections and routes and closes its discovery
     * sockets (nothing of this app run is left to answer the next one's speakers); then the speakers go off.
     */
    public static void leave(Speakers speakers) {
        if (speakers == null) {
            return;
        }
        Device.leaveWifi();
        // the app hears it on its main thread, whether or not it had routes to drop
        LibraryUser.idle();
        waitFor(() -> MediaRouteService.getDevices().isEmpty());
        speakers.close();
    }

    /** Menu -> "Connected speakers": the SubActivity MainActivity opens for it. */
    public static SubActivity openSpeakerList(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NavigationActivity.class.getName(), menuIntent.getComponent().getClassName());
        NavigationActivity menu = Robolectric.buildActivity(NavigationActivity.class, menuIntent).setup().get();
        LibraryUser.idle();
        LibraryUser.click(menu, menu.getString(R.string.navigation_connected_speakers));
        shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        return (SubActivity) LibraryUser.startNext(main);
    }

    /** Taps the row of a list (ListView, GridView) that shows this text. */
    public static void tapRow(View root, String text) {
        View view = LibraryUser.find(root, text);
        if (view == null) {
            throw new AssertionError("no row shows " + text + " in " + texts(root));
        }
        View row = view;
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        LibraryUser.idle();
    }

    /** The texts shown under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The user looks at the screen for a moment, while the app goes on talking to the speakers. */
    public static void look() {
        long end = System.currentTimeMillis() + 700;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds; the speakers answer on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
