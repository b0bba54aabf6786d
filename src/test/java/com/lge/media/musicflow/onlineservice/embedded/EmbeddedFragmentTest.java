package com.lge.media.musicflow.onlineservice.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import speaker.Speakers;
import standin.online.OnlineServer;

/** The online services list: the speaker's services, each opening its own screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmbeddedFragmentTest {
    @Test
    public void servicesListOpensTheChosenService() throws Exception {
        OnlineServer.start();
        Speakers speakers = Speakers.start(1);
        try {
            ActivityController<MainActivity> main = OnlineUser.start(speakers);
            EmbeddedActivity service = OnlineUser.openService(main, "TuneIn");
            // the list comes up in the service screen as the Rhapsody screen brings it up
            service.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, EmbeddedFragment.newInstance()).commit();
            View list = service.getWindow().getDecorView();
            OnlineUser.waitFor(() -> OnlineUser.texts(list).containsAll(List.of("Deezer", "TuneIn")));
            assertTrue(OnlineUser.texts(list).contains(service.getString(R.string.navigation_online_services)));

            LibraryUser.click(list, "Deezer");
            Intent opened = shadowOf(service).getNextStartedActivity();
            assertEquals(EmbeddedActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("Deezer", opened.getStringExtra("type"));
        } finally {
            OnlineServer.stop();
            SpeakerUser.leave(speakers);
        }
    }
}
