package com.lge.media.musicflow.onlineservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.image.ImageCacheManager;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineServiceEditActivity;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedActivity;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.SpeakerUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import speaker.Speakers;

/**
 * What a user of the online services does with the app: start it next to the speakers (stubs/speaker)
 * with the online stand-in (stubs/online) running, put services on the music cover, open them, tap,
 * and wait for what comes over the network.
 */
public final class OnlineUser {
    private OnlineUser() {
    }

    /**
     * The agreed app started on the home Wi-Fi, once it has found every speaker; its controller, so
     * that it goes to the back and comes forward again as Android does it.
     */
    public static ActivityController<MainActivity> start(Speakers speakers) throws Exception {
        Device.setUp();
        Device.joinHomeWifi();
        RuntimeEnvironment.getApplication().getSharedPreferences(MediaBaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean("skip_setup_wizard", true).putBoolean("terms_of_use", true)
                .putBoolean("agree_google_cast", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MediaRouteService.getDevices().size() == speakers.all().size());
        return main;
    }

    /**
     * Music cover -> "Edit": ticks the named services in the editor (those not ticked yet: the app's
     * database outlives a test), then leaves it with Back, which saves them; returns the music cover's
     * service tiles once they show. As Android does it, the editor starts before the music cover stops, so
     * the app's speaker service stays bound (Robolectric ends a service nothing binds, started or not).
     */
    public static RecyclerView chooseServices(ActivityController<MainActivity> main, String... names) {
        jukeChecked(main);
        View cover = main.get().getWindow().getDecorView();
        View edit = cover.findViewById(R.id.cp_edit_button_for_empty).isShown()
                ? cover.findViewById(R.id.cp_edit_button_for_empty) : cover.findViewById(R.id.cp_edit_button_for_exists);
        edit.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(OnlineServiceEditActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        OnlineServiceEditActivity editor = Robolectric.buildActivity(OnlineServiceEditActivity.class, intent).setup().get();
        main.stop();
        waitFor(() -> LibraryUser.find(editor.getWindow().getDecorView(), names[0]) != null);
        for (String name : names) {
            if (!LibraryUser.find(rowOf(LibraryUser.find(editor.getWindow().getDecorView(), name)), CheckBox.class).isChecked()) {
                LibraryUser.click(editor, name);
            }
        }
        editor.onBackPressed();
        main.restart().start().resume();
        jukeChecked(main);
        RecyclerView tiles = main.get().findViewById(R.id.horizontal_recycler_view);
        waitFor(() -> tiles.isShown() && LibraryUser.find(tiles, names[names.length - 1]) != null);
        return tiles;
    }

    /**
     * Waits until the app's Juke country checks have answered. The app asks again whenever it comes back
     * (SpeakerRouteFragment.onStart), and a check that fails (its request has 2.5 s and no retry) takes
     * Juke off the music cover and its editor until the next one answers yes; so, while the answer was not
     * yes before and after coming back, the user leaves the app and comes back again.
     */
    private static void jukeChecked(ActivityController<MainActivity> main) {
        boolean before = true;
        for (int i = 0; i < 3; i++) {
            waitFor(() -> !checkingJuke());
            if (before && OnlineServiceFragment.needToAddJuke) {
                return;
            }
            before = OnlineServiceFragment.needToAddJuke;
            main.pause().stop();
            main.restart().start().resume();
        }
    }

    /**
     * Whether a Juke country check is still waiting for its answer: it stays in the app's request queue
     * until its listener has run (cancelAll's filter sees each request there; this one cancels none).
     */
    private static boolean checkingJuke() {
        boolean[] checking = {false};
        ImageCacheManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> {
            checking[0] |= "http://juke.api.247e.com".equals(request.getUrl());
            return false;
        });
        return checking[0];
    }

    /** Puts the service on the music cover and opens it from its tile. */
    public static EmbeddedActivity openService(ActivityController<MainActivity> main, String name) {
        chooseServices(main, name);
        return openTile(main, name);
    }

    /** Taps the service's tile on the music cover: the screen it opens. */
    public static EmbeddedActivity openTile(ActivityController<MainActivity> main, String name) {
        // a tile opens its service once the speakers are listed (after the app comes back, too)
        // (the speakers' service list may lay the tiles out again meanwhile)
        View tiles = main.get().findViewById(R.id.horizontal_recycler_view);
        waitFor(() -> SpeakerRouteFragment.hasSpeakers() && SpeakerRouteFragment.hasSpeakersWithoutTX()
                && LibraryUser.find(tiles, name) != null);
        LibraryUser.click(tiles, name);
        return (EmbeddedActivity) LibraryUser.startNext(main.get());
    }

    /** Fills in and confirms the Deezer sign-in dialog shown at the first visit. */
    public static void signInToDeezer(String mail, String password) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.deezer_sign_in_mail)).setText(mail);
        ((EditText) dialog.findViewById(R.id.deezer_sign_in_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * After a tap that plays on a speaker: picks the speaker in the dialog the app shows when none is
     * selected yet, until the speaker got what it should.
     */
    public static void playOn(String name, BooleanSupplier played) {
        waitFor(() -> played.getAsBoolean() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        if (!played.getAsBoolean()) {
            chooseSpeaker(name);
        }
        waitFor(played);
    }

    /** Picks the speaker in the speaker dialog the app shows. */
    public static void chooseSpeaker(String name) {
        chooseInDialog(name);
    }

    /** Picks the entry of the list dialog the app shows. */
    public static void chooseInDialog(String entry) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && LibraryUser.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry) != null);
        clickListItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
    }

    /** Taps the overflow button of the list row showing the text, then the popup menu's item. */
    public static void overflow(View screen, String row, String item) {
        ListView menu = menuList(openOverflow(screen, row));
        int position = menuItems(menu).indexOf(item);
        assertTrue("no item " + item, position >= 0);
        menu.performItemClick(null, position, menu.getItemIdAtPosition(position));
        idle(100);
    }

    /** The items the overflow menu of the list row offers (the menu is closed again). */
    public static List<String> overflowItems(View screen, String row) {
        PopupWindow popup = openOverflow(screen, row);
        List<String> items = menuItems(menuList(popup));
        popup.dismiss();
        idle(50);
        return items;
    }

    private static ListView menuList(PopupWindow popup) {
        View content = popup.getContentView();
        return content instanceof ListView ? (ListView) content : (ListView) ((android.view.ViewGroup) content).getChildAt(0);
    }

    private static List<String> menuItems(ListView menu) {
        List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add(String.valueOf(menu.getAdapter().getItem(i)));
        }
        return items;
    }

    private static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static PopupWindow openOverflow(View screen, String row) {
        // a row shows its overflow button once what its actions need has loaded
        waitFor(() -> LibraryUser.find(screen, row) != null && rowOf(LibraryUser.find(screen, row))
                .findViewById(R.id.list_item_overflow_menu).getVisibility() == View.VISIBLE);
        View view = rowOf(LibraryUser.find(screen, row));
        view.findViewById(R.id.list_item_overflow_menu).performClick();
        idle(100);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the item of a ListView (dialogs, popup menus) that shows the text: an item click. */
    public static void clickListItem(View root, String text) {
        View row = LibraryUser.find(root, text);
        assertNotNull("no item " + text, row);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(100);
    }

    /** The texts shown under the view, in layout order. */
    public static List<String> texts(View root) {
        return SpeakerUser.texts(root);
    }

    /** Taps the row showing the text once it shows. */
    public static void tap(View root, String text) {
        waitFor(() -> LibraryUser.find(root, text) != null);
        LibraryUser.click(root, text);
    }

    /** Runs the main looper until the condition holds; replies arrive on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause();
        }
    }

    /** Runs the main looper for a while (for things that must not happen). */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pause();
        }
    }

    private static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
