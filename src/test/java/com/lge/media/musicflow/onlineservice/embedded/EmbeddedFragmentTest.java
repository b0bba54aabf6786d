/*
 * Checks that the online services list, shown inside a service screen opened from the music cover,
 * lists the services and opens each in its own screen. It also checks that picking a phone app
 * while Bluetooth is off asks to turn Bluetooth on and leaves no receiver behind. An installed
 * package is marked as chosen in the preferences before the app starts, then the online server and
 * one speaker are started, and TuneIn is opened through OnlineUser. The server and speakers are
 * stopped in finally, so a failed assertion still releases them.
 */
package com.lge.media.musicflow.onlineservice.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Set;

import speaker.Speakers;
import standin.online.OnlineServer;

/** The online services list: the speaker's services, each opening its own screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmbeddedFragmentTest {
    @Test
    public void servicesListOpensTheChosenService() throws Exception {
        // an app installed on the phone, picked before
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.radioplus";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Radio Plus";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        // The entry joins the label and the package name with a bar; the list later shows this app
        // under its label, and the test taps that label.
        RuntimeEnvironment.getApplication().getSharedPreferences("custom_packages_prefs", 0).edit()
                .putStringSet("checked_packages_set_for_home", Set.of("Radio Plus|" + app.packageName)).commit();
        // Server and speaker must run before the app starts, because OnlineUser.start waits until
        // the app has found every speaker.
        OnlineServer.start();
        Speakers speakers = Speakers.start(1);
        try {
            ActivityController<MainActivity> main = OnlineUser.start(speakers);
            EmbeddedActivity service = OnlineUser.openService(main, "TuneIn");
            // the list comes up in the service screen as the Rhapsody screen brings it up
            service.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, EmbeddedFragment.newInstance()).commit();
            // The decor view covers the whole window, so texts and clicks find rows anywhere in
            // the replaced container.
            View list = service.getWindow().getDecorView();
            OnlineUser.waitFor(() -> OnlineUser.texts(list).containsAll(List.of("Deezer", "TuneIn")));
            assertTrue(OnlineUser.texts(list).contains(service.getString(R.string.navigation_online_services)));

            LibraryUser.click(list, "Deezer");
            // A service row opens a new EmbeddedActivity whose "type" extra names the service,
            // rather than changing the current screen.
            Intent opened = shadowOf(service).getNextStartedActivity();
            assertEquals(EmbeddedActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("Deezer", opened.getStringExtra("type"));

            // an app of the phone plays to the speaker over Bluetooth, which is off, and the user declines to turn it on
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            // Drops activity starts left over from earlier steps, so the checks below only see
            // what the Radio Plus tap causes.
            shadowOf(service).clearNextStartedActivities();
            LibraryUser.click(list, "Radio Plus");
            // The tap counts as played once an activity is started for a result; before that,
            // playOn picks the speaker if the app asks for one.
            OnlineUser.playOn(speakers.get(0).getName(), () -> shadowOf(service).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult request = shadowOf(service).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
            assertEquals(0, request.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // else Android cancels it at once
            // Delivering RESULT_CANCELED stands for the user declining to turn Bluetooth on.
            shadowOf(service).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            // Matching by name prefix also catches nested and anonymous receiver classes of
            // SpeakerRouteFragment.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                    .noneMatch(r -> r.broadcastReceiver.getClass().getName().startsWith(SpeakerRouteFragment.class.getName())));
        } finally {
            OnlineServer.stop();
            SpeakerUser.leave(speakers);
        }
    }
}
