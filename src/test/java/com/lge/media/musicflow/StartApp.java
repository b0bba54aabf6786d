package com.lge.media.musicflow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import speaker.Speakers;
import standin.online.OnlineServer;

/**
 * Starts the app as a new user would (run on demand: mvn -B -ntp test -Dtest=StartApp) and writes
 * a PNG of MainActivity's window to target/screens/main.png. With -Dspeakers=N it starts N speaker
 * stand-ins and the online services' stand-in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device.setUp();
        // the phone's music: the test data on its storage, seen by the MediaStore stand-in
        DeviceMusic.setUp();
        // -Dspeakers=N: N speakers of the stand-in (stubs/speaker) on the phone's home Wi-Fi
        Speakers speakers = Integer.getInteger("speakers", 0) > 0 ? Speakers.start(Integer.getInteger("speakers")) : null;
        if (speakers != null) {
            Device.joinHomeWifi();
            // the online services' stand-in (stubs/online), reached through the hosts file of the test JVM
            OnlineServer.start();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        if (speakers != null) {
            SpeakerUser.waitFor(() -> MediaRouteService.getDevices().size() == speakers.all().size());
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("build.dir", "target"), "screens/main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
        SpeakerUser.leave(speakers);
        OnlineServer.stop();
    }
}
