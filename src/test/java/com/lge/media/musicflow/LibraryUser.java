package com.lge.media.musicflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.musicflow.navigation2.NavigationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * What a user of the local library does with the app: start it, use the menu, tap rows, and wait
 * for what the app loads in the background.
 */
public final class LibraryUser {
    /** The screens the user has opened since the app's process started. */
    private static final java.util.List<ActivityController<? extends Activity>> screens = new java.util.ArrayList<>();

    private static final android.content.ServiceConnection KEEP_STARTED = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
        }
    };

    private LibraryUser() {
    }

    /**
     * A phone with music whose user has accepted the agreement and allowed storage access; its screen
     * is tall enough to show every row of the test library at once.
     */
    public static MainActivity start() throws Exception {
        return start(true, true);
    }

    /** A phone with or without music whose user has or has not yet allowed storage access. */
    public static MainActivity start(boolean music, boolean storageAllowed) throws Exception {
        killProcess();
        RuntimeEnvironment.setQualifiers("+h1200dp");
        Device.setUp();
        if (music) {
            DeviceMusic.setUp();
        } else {
            DeviceMusic.setUpEmpty();
        }
        if (storageAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(MediaBaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean("skip_setup_wizard", true).putBoolean("terms_of_use", true)
                .putBoolean("agree_google_cast", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        idle();
        return main.get();
    }

    /**
     * Android ends the app's process between two sessions of its user, and with it what the app kept
     * in static fields: the play queue, its saved-state helper, the media session, the open playlists
     * database, the screens' links to the services and the phone's media server.
     * Robolectric runs all tests in one process, so this drops them as the end of the process would.
     */
    public static void killProcess() throws ReflectiveOperationException {
        // The user left the app before Android ended its process.
        leaveApp();
        screens.clear();
        Class<?> service = com.lge.media.musicflow.playback.PlaybackService2.class;
        setStatic(service, "playlist", java.util.Collections.synchronizedList(new java.util.LinkedList<>()));
        setStatic(service, "currentIndex", -1);
        setStatic(service, "position", 0L);
        setStatic(service, "currentItem", null);
        setStatic(service, "playlistController", null);
        setStatic(service, "databaseHelper", null);
        setStatic(service, "mediaSession", null);
        setStatic(service, "notificationManager", null);
        com.j256.ormlite.android.apptools.OpenHelperManager.setHelper(null);
        setStatic(MediaBaseActivity.class, "mMediaPlayService", null);
        setStatic(MediaBaseActivity.class, "mPlaybackService", null);
        setStatic(MediaBaseActivity.class, "mMediaRouteService", null);
        if (com.lge.media.musicflow.route.MediaRouteService.dataManager != null) {
            // The phone's media server: its threads and its listening socket end with the process.
            com.lge.media.musicflow.route.MediaRouteService.dataManager.resetState(RuntimeEnvironment.getApplication());
            com.lge.media.musicflow.route.MediaRouteService.dataManager = null;
        }
        Class<?> server = com.lge.media.musicflow.server.MediaLibraryServer.class;
        setStatic(server, "lastModified", 0L);
        setStatic(server, "albumArtItems", new java.util.HashMap<>());
        setStatic(server, "trackGenres", new java.util.concurrent.ConcurrentHashMap<>());
        com.lge.media.musicflow.util.PermissionUtils.storageAllowed = false;
        com.lge.media.musicflow.util.PermissionUtils.locationAllowed = false;
    }

    /**
     * The user goes to the home screen: the app's screens are paused and stopped, its process lives
     * on. Android keeps the services the app started running when their clients unbind, which
     * Robolectric's bound services do not do by themselves: a connection held here stands for that.
     */
    public static void leaveApp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            app.bindService(started, KEEP_STARTED, 0);
        }
        for (boolean stopping : new boolean[]{false, true}) {
            for (int i = screens.size() - 1; i >= 0; i--) {
                Activity screen = screens.get(i).get();
                android.arch.lifecycle.Lifecycle.State state =
                        ((android.arch.lifecycle.LifecycleOwner) screen).getLifecycle().getCurrentState();
                if (screen.getApplication() != RuntimeEnvironment.getApplication()) {
                    continue;
                }
                if (!stopping && state == android.arch.lifecycle.Lifecycle.State.RESUMED) {
                    screens.get(i).pause();
                } else if (stopping && state == android.arch.lifecycle.Lifecycle.State.STARTED) {
                    screens.get(i).stop();
                }
            }
        }
        idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Menu (toolbar navigation button) -> "This device": the SubActivity MainActivity opens for it. */
    public static SubActivity openLocalLibrary(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getChildAt(indexOfNavigationButton(toolbar)).performClick();
        Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NavigationActivity.class.getName(), menuIntent.getComponent().getClassName());
        ActivityController<NavigationActivity> menuScreen = Robolectric.buildActivity(NavigationActivity.class, menuIntent).setup();
        screens.add(menuScreen);
        NavigationActivity menu = menuScreen.get();
        idle();
        click(menu, menu.getString(R.string.navigation_music_library_local_phone));
        assertTrue(menu.isFinishing());
        shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        return (SubActivity) startNext(main);
    }

    /** Taps a tab of the local library and returns the list of that tab's page. */
    public static RecyclerView openTab(SubActivity library, int titleRes, Class<? extends android.support.v4.app.Fragment> page) {
        click(library.findViewById(R.id.tabs), library.getString(titleRes));
        return page(library.getSupportFragmentManager().findFragmentByTag("LocalMusicLibraryFragment"), page);
    }

    /** Local library -> songs tab (all six songs shown) -> a tap on this song, which starts playing the list. */
    public static SubActivity playSong(MainActivity main, String title) {
        SubActivity library = openLocalLibrary(main);
        RecyclerView songs = openTab(library, R.string.tab_songs, com.lge.media.musicflow.tracks2.TrackListFragment.class);
        waitFor(() -> songs.getChildCount() == 6);
        waitForSpeakerScan();
        click(songs, title);
        waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        return library;
    }

    private static int indexOfNavigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                return i;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Starts the activity the given one started last, with its intent, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity startNext(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Starts the activity a pending intent of the app (e.g. its notification's) started last. */
    public static Activity startNext(android.app.Application from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        assertNotNull("nothing started", intent);
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            screens.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the first view showing this text (its clickable ancestor takes the tap). */
    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Taps the first view under root showing this text. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of this type under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list of the page of this type among a tabs fragment's pages. */
    public static RecyclerView page(android.support.v4.app.Fragment tabs, Class<? extends android.support.v4.app.Fragment> page) {
        return pageFragment(tabs, page).getView().findViewById(android.R.id.list);
    }

    public static <T extends android.support.v4.app.Fragment> T pageFragment(android.support.v4.app.Fragment tabs, Class<T> page) {
        for (android.support.v4.app.Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return page.cast(fragment);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** The fragment of this type an activity shows. */
    public static <T extends android.support.v4.app.Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Row texts of a list as shown, e.g. for checking its order. */
    public static java.util.List<String> titles(RecyclerView list, int textId) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(textId);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Taps an item of the selection mode's menu (the action mode a long press starts in a list). */
    public static void selectionAction(android.support.v4.app.Fragment list, int itemId) {
        try {
            java.lang.reflect.Field field = SelectableMediaFragment.class.getDeclaredField("actionMode");
            field.setAccessible(true);
            android.support.v7.view.ActionMode mode = (android.support.v7.view.ActionMode) field.get(list);
            assertNotNull("not selecting", mode);
            assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Opens the overflow menu of the row showing this text in a list fragment and taps an item of it. */
    public static void overflow(android.support.v4.app.Fragment list, String rowText, int itemId) {
        RecyclerView rows = list.getView().findViewById(android.R.id.list);
        rows.findContainingItemView(find(rows, rowText)).findViewById(R.id.list_item_overflow_menu).performClick();
        try {
            java.lang.reflect.Field field = MediaListFragment.class.getDeclaredField("popupMenu");
            field.setAccessible(true);
            android.support.v7.widget.PopupMenu menu = (android.support.v7.widget.PopupMenu) field.get(list);
            assertTrue(menu.getMenu().findItem(itemId).isVisible());
            assertTrue(menu.getMenu().performIdentifierAction(itemId, 0));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The dialog shown last. */
    public static android.support.v7.app.AlertDialog dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (android.support.v7.app.AlertDialog) dialog;
    }

    /** Taps a button of the dialog shown last. */
    public static void dialogButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Long-presses the row showing this text. */
    public static void longClick(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        idle();
    }

    /**
     * Like waitFor, drawing the activity's window every frame as the display does: that is what moves
     * animated views such as the player's sliding panel.
     */
    public static void waitForScreen(Activity activity, BooleanSupplier condition) {
        View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            decor.draw(new android.graphics.Canvas(screen));
            return condition.getAsBoolean();
        });
    }

    /** Lets the few seconds pass in which the app looks for speakers and the player takes no input. */
    public static void waitForSpeakerScan() {
        while (com.lge.media.musicflow.route.MediaRouteService.isScanning()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds: loaders and other work run on background
     * threads, and layout passes need the clock to move on by a frame now and then.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }
}
