/*
 * Checks the Google Cast ready-apps screen. The test installs one package with a launcher activity
 * in Robolectric's package manager and starts the app with one speaker. It opens the screen
 * through the navigation menu and expects only the provider whose app is installed to be listed;
 * clicking that entry must start the package's launcher activity. openFromMenu performs the menu
 * round trip by hand: it clicks the toolbar's navigation button, builds the NavigationActivity
 * that was started for a result, clicks the item there, feeds the result back to MainActivity and
 * returns the SubActivity that MainActivity then starts.
 */
package com.lge.media.musicflow.onlineservice.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.navigation2.NavigationActivity;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import speaker.Speakers;

/** "Google Cast ready apps": the Google Cast apps the speaker reports, each launched on the phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleCastServiceTest {
    @Test
    public void listsTheSpeakersCastAppsAndLaunchesThem() throws Exception {
        // Pandora is installed on the phone, with a launcher entry
        PackageInfo pandora = new PackageInfo();
        pandora.packageName = "com.pandora.android";
        pandora.applicationInfo = new ApplicationInfo();
        // The application info carries the same package name as the PackageInfo it belongs to.
        pandora.applicationInfo.packageName = pandora.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pandora);
        ComponentName launcher = new ComponentName(pandora.packageName, pandora.packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter on the component makes a launcher lookup for the package resolve
        // to it, which is the component the click is expected to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);

        Speakers speakers = Speakers.start(1);
        // No @After method exists here, so finally releases the speaker even when an assertion
        // fails.
        try {
            ActivityController<MainActivity> app = OnlineUser.start(speakers);
            SubActivity cast = openFromMenu(app.get(), app.get().getString(R.string.google_cast_setting_ready_apps));
            View list = cast.getWindow().getDecorView();
            // The list is filled from the apps the speaker reports, so the test waits for the
            // entry rather than reading at once.
            OnlineUser.waitFor(() -> OnlineUser.texts(list).contains("Pandora"));
            List<String> texts = OnlineUser.texts(list);
            assertFalse("a provider without an app is not listed", texts.contains("Spotify"));
            assertFalse("embedded providers are not Google Cast apps", texts.contains("Deezer"));

            LibraryUser.click(list, "Pandora");
            // The intent the screen started must target the launcher component registered above.
            Intent started = shadowOf(cast).getNextStartedActivity();
            assertEquals(launcher, started.getComponent());
        } finally {
            SpeakerUser.leave(speakers);
        }
    }

    /** Menu (toolbar navigation button) -> the item: the SubActivity MainActivity opens for it. */
    private static SubActivity openFromMenu(MainActivity main, String item) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The navigation button is found by type among the toolbar's children, and every
        // ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // MainActivity starts the menu for a result, and Robolectric does not run the started
        // activity itself, so the test builds the menu from that intent.
        Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        NavigationActivity menu = Robolectric.buildActivity(NavigationActivity.class, menuIntent).setup().get();
        LibraryUser.idle();
        LibraryUser.click(menu, item);
        // The menu's result code and intent are delivered back to MainActivity, and the screen it
        // opens in response is returned.
        shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        return (SubActivity) LibraryUser.startNext(main);
    }
}
