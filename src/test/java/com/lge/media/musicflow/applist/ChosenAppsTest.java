/*
 * Installs a package with a label and a solid red 48x48 icon and saves it as a picked app in
 * custom_packages_prefs. It then starts the app with one speaker and opens the online service
 * editor from the empty-state edit button. The row labelled Radio Plus must show the red icon.
 * Because the icon is one solid colour, checking only its centre pixel is enough to tell it apart.
 */
package com.lge.media.musicflow.applist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineServiceEditActivity;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Set;

import speaker.Speakers;

/** The apps the user picked for the services lists show there by their label, with their own icon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChosenAppsTest {
    private static final String PACKAGE = "com.example.radioplus";

    /**
     * Reads the pixel at the middle of the shown bitmap, (24, 24) for a 48x48 one. Callers check
     * that the drawable is a BitmapDrawable before calling, since the cast would fail otherwise.
     */
    private static int centre(ImageView view) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    @Test
    public void chosenAppShowsInTheServicesEditorWithItsIcon() throws Exception {
        // an app installed on the phone, picked before (the picker keeps "label|package" entries)
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = "Radio Plus";
        // The package manager shadow now lists the package, with Radio Plus as its label.
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        // The icon is registered separately from the package info, as a drawable for that package
        // name.
        shadowOf(app.getPackageManager()).setApplicationIcon(PACKAGE, new BitmapDrawable(app.getResources(), icon));
        // Mode 0 is MODE_PRIVATE. The set holds one entry pairing the label with the package name.
        app.getSharedPreferences("custom_packages_prefs", 0).edit()
                .putStringSet("checked_packages_set_for_home", Set.of("Radio Plus|" + PACKAGE)).commit();

        Speakers speakers = Speakers.start(1);
        // The finally block stops the speakers even when a wait or assertion fails.
        try {
            ActivityController<MainActivity> main = OnlineUser.start(speakers);
            main.get().findViewById(R.id.cp_edit_button_for_empty).performClick();
            Intent edit = shadowOf(main.get()).getNextStartedActivity();
            // The editor is built from the exact intent the edit button started.
            OnlineServiceEditActivity editor = Robolectric.buildActivity(OnlineServiceEditActivity.class, edit).setup().get();
            View list = editor.getWindow().getDecorView();
            OnlineUser.waitFor(() -> LibraryUser.find(list, "Radio Plus") != null);
            View row = LibraryUser.find(list, "Radio Plus");
            // Climbs from the label view to the RecyclerView's direct child, the row, so the icon
            // is looked up in that same row.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            ImageView cover = row.findViewById(R.id.list_item_cover_art);
            // Icons load asynchronously, so the test waits until the drawable is a bitmap whose
            // centre is red.
            OnlineUser.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && centre(cover) == Color.RED);
            assertEquals(Color.RED, centre(cover));
        } finally {
            SpeakerUser.leave(speakers);
        }
    }
}
