package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import android.view.View;

import com.google.gson.JsonObject;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedActivity;
import com.lge.media.musicflow.route.SpeakerUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import speaker.Speaker;
import speaker.Speakers;
import standin.online.OnlineServer;

/**
 * iHeartRadio from the music cover's tile, against the online stand-in (stubs/online, IHeartService)
 * and a stand-in speaker. The app has no sign-in screen for this service: the account a sign-in would
 * store is put into the app's own account store (IHRAccountManager); the session comes from the app's
 * session refresh against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class IHeartRadioUser {
    static final String USER = "listener@example.com";

    OnlineServer online;
    Speakers speakers;
    EmbeddedActivity ihr;
    View screen;
    IHRAccountManager account;

    @Before
    public void setUp() throws Exception {
        online = OnlineServer.start();
        speakers = Speakers.start(1);
        account = IHRAccountManager.getInstance(RuntimeEnvironment.getApplication());
        account.reset();
        account.setLoginId(USER);
        account.setLoginPassword("secret");
        account.setIsLogined(true);
        ActivityController<MainActivity> main = OnlineUser.start(speakers);
        ihr = OnlineUser.openService(main, "iHeartRadio");
        screen = ihr.getWindow().getDecorView();
        OnlineUser.waitFor(() -> OnlineUser.texts(screen).contains("Live radio"));
    }

    @After
    public void tearDown() {
        OnlineServer.stop();
        SpeakerUser.leave(speakers);
    }

    /** Opens the home menu's row that starts a session refresh ("Live radio", "Talk") and waits for it. */
    void openRefreshing(String row, String shows) {
        OnlineUser.tap(screen, row);
        OnlineUser.waitFor(() -> account.getSessionId() != null && OnlineUser.texts(screen).contains(shows));
    }

    /** The first item of the speaker's n-th CP_ADD_PLAYLIST. */
    static JsonObject added(Speaker speaker, int n) {
        return speaker.received("CP_ADD_PLAYLIST").get(n).getAsJsonArray("item").get(0).getAsJsonObject();
    }
}
