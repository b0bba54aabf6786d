package com.lge.media.musicflow.upnp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SubActivity;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.navigation2.NavigationActivity;
import com.lge.media.musicflow.route.MultiroomRemotePlayService;
import com.lge.media.musicflow.upnp.mediaservers.MediaServerListFragment;

import org.fourthline.cling.android.AndroidUpnpService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediaserver.FolderContentDirectory;

/**
 * What a user of music servers does with the app, on a phone whose Wi-Fi network is this machine:
 * start it (agreement accepted), open "Music server" from the menu, tap rows and wait for what comes
 * over the network.
 */
public final class ServerUser {
    private ServerUser() {
    }

    /** The test music (src/test/resources/music), which stand-in servers share. */
    public static File music() throws Exception {
        return new File(ServerUser.class.getResource("/music").toURI());
    }

    /**
     * The phone is on Wi-Fi, whose network is this machine: jupnp's interfaces setting names the
     * loopback interface (for the stand-in servers too).
     */
    public static MainActivity start() throws Exception {
        System.setProperty("org.jupnp.network.useInterfaces",
                NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()).getName());
        Device.setUp();
        Device.joinWifi();
        RuntimeEnvironment.getApplication().getSharedPreferences(MediaBaseActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean("skip_setup_wizard", true).putBoolean("terms_of_use", true)
                .putBoolean("agree_google_cast", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LibraryUser.idle();
        return main;
    }

    /** The phone leaves the network: the app's UPnP service shuts down. */
    public static void leave() {
        AndroidUpnpService upnp = MultiroomRemotePlayService.getUpnpService();
        if (upnp != null) {
            upnp.getRegistry().getUpnpService().shutdown();
        }
    }

    /** Menu (toolbar navigation button) -> "Music server": the server list in the SubActivity it opens. */
    public static MediaServerListFragment openMusicServers(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        NavigationActivity menu = Robolectric.buildActivity(NavigationActivity.class, menuIntent).setup().get();
        LibraryUser.idle();
        LibraryUser.click(menu, menu.getString(R.string.navigation_music_server));
        shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        SubActivity sub = (SubActivity) LibraryUser.startNext(main);
        return (MediaServerListFragment) sub.getSupportFragmentManager().findFragmentByTag(MediaServerListFragment.TAG);
    }

    /** Titles of the rows a list shows, once it has laid out its adapter's last changes. */
    public static List<String> rows(View root) {
        RecyclerView list = root.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        if (list.hasPendingAdapterUpdates() || list.isLayoutRequested()) {
            return titles;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_title)).getText().toString());
        }
        return titles;
    }

    /** Runs the main looper a frame at a time until the condition holds; network replies come on jupnp's threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The phone's decoder knows these streams: it fetches each one and reads its length. */
    public static void decodes(List<AudioItem> streams) throws Exception {
        for (AudioItem stream : streams) {
            String url = stream.getDataUri().toString();
            File file = File.createTempFile("stream", url.substring(url.lastIndexOf('.')));
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            long millis = FolderContentDirectory.Tags.read(file, FolderContentDirectory.mimeType(file)).millis;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo((int) millis, 0));
        }
    }
}
