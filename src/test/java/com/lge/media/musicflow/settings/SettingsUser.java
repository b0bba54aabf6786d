package com.lge.media.musicflow.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.navigation2.NavigationActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** What a user does in the settings: menu -> Settings, then a row of the root list. */
final class SettingsUser {
    private static final Map<SettingsActivity, ActivityController<SettingsActivity>> screens = new HashMap<>();

    private SettingsUser() {
    }

    /** Menu -> "Settings": the SettingsRootActivity MainActivity opens for it. */
    static SettingsRootActivity open(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        NavigationActivity menu = Robolectric.buildActivity(NavigationActivity.class, menuIntent).setup().get();
        LibraryUser.idle();
        LibraryUser.click(menu, menu.getString(R.string.navigation_settings));
        shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        return (SettingsRootActivity) LibraryUser.startNext(main);
    }

    /** Taps the row of the root list and opens the settings screen it starts (request 9). */
    static SettingsActivity row(SettingsRootActivity root, int titleRes) {
        return row(root, root.getString(titleRes));
    }

    static SettingsActivity row(SettingsRootActivity root, String title) {
        com.lge.media.musicflow.route.SpeakerUser.tapRow(root.findViewById(android.R.id.list), title);
        Intent next = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        screens.put(controller.get(), controller);
        LibraryUser.idle();
        return controller.get();
    }

    /** Back on the settings screen until it closes; Android then stops and destroys it. */
    static void back(SettingsActivity settings) {
        while (!settings.isFinishing()) {
            settings.onBackPressed();
            LibraryUser.idle();
        }
        screens.remove(settings).pause().stop().destroy();
        LibraryUser.idle();
    }

    /** The screen SettingsActivity shows in its container. */
    static Fragment shown(SettingsActivity settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
