package com.lge.media.musicflow.setup.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.setup.AddProductActivity;
import com.lge.media.musicflow.setup.SetupUser;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;
import com.lge.media.musicflow.setup.steps.ConnectSpeakerFragment;
import com.lge.media.musicflow.setup.steps.SpeakerListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import speaker.Speaker;
import speaker.Speakers;
import standin.online.OnlineServer;

/**
 * After a speaker is added, the setup checks the speakers' firmware against the update server
 * (stubs/online's UpdateService): the new speaker needs an update, the one set up before is up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupUpdateCheckTest {
    private Speakers speakers;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void leave() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        OnlineServer.stop();
        SpeakerUser.leave(speakers);
    }

    @Test
    public void updateCheckSortsOutdatedFromLatest() throws Exception {
        OnlineServer.start();
        speakers = new Speakers();
        speakers.add(new Speaker(InetAddress.getByName("127.0.0.2"), "Kitchen", "NP8540", 1, false));
        MainActivity main = SpeakerUser.start(speakers);
        SetupUser.onHomeWifi();
        ActivityController<PrepareSetupActivity> prepare = SetupUser.openAddSpeaker(main);
        screens.add(prepare);
        ShadowActivity.IntentForResult start = shadowOf(prepare.get()).getNextStartedActivityForResult();
        ActivityController<AddProductActivity> controller = Robolectric.buildActivity(AddProductActivity.class, start.intent).setup();
        screens.add(0, controller);
        AddProductActivity wizard = controller.get();
        SetupUser.atDisplayPace();
        SetupUser.next(wizard);
        SetupUser.next(wizard);
        SetupUser.next(wizard);
        assertTrue(SetupUser.step(wizard) instanceof ConnectSpeakerFragment);
        Speaker study = new Speaker(InetAddress.getByName("127.0.0.3"), "Music Flow", "NP8740", 1, false);
        study.setRegistered(false);
        speakers.add(study);
        SetupUser.waitFor(() -> SetupUser.step(wizard) instanceof SpeakerListFragment);
        SetupUser.next(wizard);
        Intent check = shadowOf(wizard).getNextStartedActivity();
        assertEquals(SetupUpdateCheckActivity.class.getName(), check.getComponent().getClassName());
        // the check screen sorts the speakers by the version data the app has fetched; a screen that stops
        // drops it (here every stop counts as leaving the app) and the next one to start fetches it again
        SetupUser.waitFor(() -> UpdateVersionCheckAPI.mUpdateVersion != null);

        ShadowChoreographer.setPaused(false);
        ActivityController<SetupUpdateCheckActivity> checking = Robolectric.buildActivity(SetupUpdateCheckActivity.class, check).setup();
        screens.add(0, checking);
        SetupUser.waitFor(() -> SetupUser.step(checking.get()) instanceof NeedUpdateFragment);
        View screen = SetupUser.step(checking.get()).getView();
        // the new speaker is listed under the name it has when the check runs ("Music Flow", or "Music Flow 1"
        // once its registration has renamed it)
        SetupUser.waitFor(() -> SpeakerUser.texts(screen.findViewById(R.id.update_list)).stream().anyMatch(t -> t.startsWith("Music Flow"))
                && SpeakerUser.texts(screen.findViewById(R.id.latest_list)).contains("Kitchen"));
        assertTrue(SpeakerUser.texts(screen).toString(),
                SpeakerUser.texts(screen.findViewById(R.id.latest_list)).stream().noneMatch(t -> t.startsWith("Music Flow")));

        // Kitchen the speaker played to, the update of the outdated speakers asked for, the user leaves the
        // app and comes back to it
        MediaRouter.getInstance(main).getRoutes().stream().filter(r -> "Kitchen".equals(r.getName())).findFirst().get().select();
        screen.findViewById(R.id.total_update_layout).performClick();
        SetupUser.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        checking.pause().stop().start().resume();
        SetupUser.waitFor(() -> UpdateVersionCheckAPI.mUpdateVersion != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
