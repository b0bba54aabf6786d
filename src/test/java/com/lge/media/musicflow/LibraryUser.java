package com.lge.media.musicflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lge.media.musicflow.navigation2.NavigationActivity;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.server.MediaLibraryServer;
import com.lge.media.musicflow.tracks2.TrackListFragment;
import com.lge.media.musicflow.upnp.MediaNodeRegistry;
import com.lge.media.musicflow.util.PermissionUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * What a user of the local library does with the app: start it, use the menu, tap rows, and wait
 * for what the app loads in the background.
 */
public final class LibraryUser {
    /** The screens the user has opened since the app's process started. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The connections that stand for the started state of the app's services, and their app. */
    private static final List<ServiceConnection> kept = new ArrayList<>();
    private static Application keptFor;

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
        // The user left the app before Android ended its process, and its services.
        leaveApp();
        screens.clear();
        if (keptFor == RuntimeEnvironment.getApplication()) {
            for (ServiceConnection connection : kept) {
                keptFor.unbindService(connection);
            }
        }
        keptFor = null;
        idle();
        Class<?> service = PlaybackService2.class;
        setStatic(service, "playlist", Collections.synchronizedList(new LinkedList<>()));
        setStatic(service, "currentIndex", -1);
        setStatic(service, "position", 0L);
        setStatic(service, "currentItem", null);
        setStatic(service, "playlistController", null);
        setStatic(service, "databaseHelper", null);
        setStatic(service, "mediaSession", null);
        setStatic(service, "notificationController", null);
        OpenHelperManager.setHelper(null);
        setStatic(MediaBaseActivity.class, "mMediaPlayService", null);
        setStatic(MediaBaseActivity.class, "mPlaybackService", null);
        setStatic(MediaBaseActivity.class, "mMediaRouteService", null);
        MediaLibraryServer server = MediaRouteService.dataManager;
        if (server != null) {
            // The phone's media server: its listening socket closes and its threads end with the
            // process (here they are told to stop, as waiting for them may never end).
            if (server.getDevice() != null) {
                server.getDevice().stop();
            }
            Field stop = MediaLibraryServer.class.getDeclaredField("stopRequested");
            stop.setAccessible(true);
            stop.set(server, true);
            MediaRouteService.dataManager = null;
        }
        Class<?> library = MediaLibraryServer.class;
        setStatic(library, "device", null);
        setStatic(library, "pendingTracks", new HashMap<>());
        setStatic(library, "albumArtItems", new HashMap<>());
        setStatic(library, "trackAlbumIds", new ConcurrentHashMap<>());
        setStatic(library, "trackGenres", new ConcurrentHashMap<>());
        setStatic(library, "lastModified", 0L);
        setStatic(library, "baseUrl", "");
        setStatic(library, "mediaObserver", null);
        setStatic(library, "needsRebuild", false);
        MediaNodeRegistry.clear();
        PermissionUtils.storageAllowed = false;
        PermissionUtils.locationAllowed = false;
    }

    /**
     * The user goes to the home screen: the app's screens are paused and stopped, its process lives
     * on. Android keeps the services the app started running when their clients unbind, which
     * Robolectric's bound services do not do by themselves: connections held here stand for that.
     */
    public static void leaveApp() {
        Application app = RuntimeEnvironment.getApplication();
        if (keptFor != app) {
            kept.clear();
            for (Intent started : shadowOf(app).getAllStartedServices()) {
                ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                app.bindService(started, connection, 0);
                kept.add(connection);
            }
            keptFor = app;
        }
        for (boolean stopping : new boolean[]{false, true}) {
            for (int i = screens.size() - 1; i >= 0; i--) {
                Activity screen = screens.get(i).get();
                Lifecycle.State state =
                        ((LifecycleOwner) screen).getLifecycle().getCurrentState();
                if (screen.getApplication() != RuntimeEnvironment.getApplication()) {
                    continue;
                }
                if (!stopping && state == Lifecycle.State.RESUMED) {
                    screens.get(i).pause();
                } else if (stopping && state == Lifecycle.State.STARTED) {
                    screens.get(i).stop();
                }
            }
        }
        idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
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
    public static RecyclerView openTab(SubActivity library, int titleRes, Class<? extends Fragment> page) {
        click(library.findViewById(R.id.tabs), library.getString(titleRes));
        return page(library.getSupportFragmentManager().findFragmentByTag("LocalMusicLibraryFragment"), page);
    }

    /** Local library -> songs tab (all six songs shown) -> a tap on this song, which starts playing the list. */
    public static SubActivity playSong(MainActivity main, String title) {
        SubActivity library = openLocalLibrary(main);
        RecyclerView songs = openTab(library, R.string.tab_songs, TrackListFragment.class);
        waitFor(() -> songs.getChildCount() == 6);
        waitForSpeakerScan();
        click(songs, title);
        waitFor(() -> MediaBaseActivity.getMediaPlayService().isPlaying());
        return library;
    }

    private static int indexOfNavigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return i;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Starts the activity the given one started last, with its intent, as Android would. */
    public static Activity startNext(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Starts the activity a pending intent of the app (e.g. its notification's) started last. */
    public static Activity startNext(Application from) {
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
    public static RecyclerView page(Fragment tabs, Class<? extends Fragment> page) {
        return pageFragment(tabs, page).getView().findViewById(android.R.id.list);
    }

    public static <T extends Fragment> T pageFragment(Fragment tabs, Class<T> page) {
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return page.cast(fragment);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** The fragment of this type an activity shows. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Row texts of a list as shown, e.g. for checking its order. */
    public static List<String> titles(RecyclerView list, int textId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(textId);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Taps an item of the selection mode's menu (the action mode a long press starts in a list). */
    public static void selectionAction(Fragment list, int itemId) {
        try {
            Field field = SelectableMediaFragment.class.getDeclaredField("actionMode");
            field.setAccessible(true);
            ActionMode mode = (ActionMode) field.get(list);
            assertNotNull("not selecting", mode);
            assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Opens the overflow menu of the row showing this text in a list fragment and taps an item of it. */
    public static void overflow(Fragment list, String rowText, int itemId) {
        RecyclerView rows = list.getView().findViewById(android.R.id.list);
        rows.findContainingItemView(find(rows, rowText)).findViewById(R.id.list_item_overflow_menu).performClick();
        try {
            Field field = MediaListFragment.class.getDeclaredField("popupMenu");
            field.setAccessible(true);
            PopupMenu menu = (PopupMenu) field.get(list);
            assertTrue(menu.getMenu().findItem(itemId).isVisible());
            assertTrue(menu.getMenu().performIdentifierAction(itemId, 0));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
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
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            decor.draw(new Canvas(screen));
            return condition.getAsBoolean();
        });
    }

    /** Lets the few seconds pass in which the app looks for speakers and the player takes no input. */
    public static void waitForSpeakerScan() {
        while (MediaRouteService.isScanning()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
