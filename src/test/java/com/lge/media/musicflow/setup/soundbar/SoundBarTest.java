/*
 * Walks the sound bar's TV connection guide, SoundBarActivity, from its two entry points. One test
 * sets up a sound bar through the manual wizard and follows the guide it starts, along the default
 * optical path, through to the update check. The other reaches the guide from speaker settings,
 * takes HDMI, and checks that no update check is started. Both keep their fake speakers and opened
 * screens in fields that leave() tears down after each test, screens first.
 */
package com.lge.media.musicflow.setup.soundbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.navigation2.NavigationActivity;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.settings.SettingsActivity;
import com.lge.media.musicflow.settings.SettingsRootActivity;
import com.lge.media.musicflow.setup.SetupUser;
import com.lge.media.musicflow.setup.SetupWelcomeActivity;
import com.lge.media.musicflow.setup.steps.SpeakerListFragment;
import com.lge.media.musicflow.setup.update.SetupUpdateCheckActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import speaker.Speaker;
import speaker.Speakers;

/** The sound bar to TV connection guide, after a sound bar's setup and from speaker settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class SoundBarTest {
    private Speakers speakers;
    /**
     * open() and openWizard put new screens at index 0, so later screens are destroyed before the
     * ones that started them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void leave() {
        // Pause, stop and destroy in lifecycle order, for each controller in list order.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        SpeakerUser.leave(speakers);
    }

    /** A sound bar set up (wired): the guide opens, optical, its help, done; then the update check. */
    @Test
    public void guideFollowsTheSetupOfASoundBar() throws Exception {
        speakers = new Speakers();
        MainActivity main = SpeakerUser.start(speakers);
        SetupUser.onHomeWifi();
        SetupWelcomeActivity wizard = SetupUser.openWizard(main, screens).get();
        // SetupUser.find climbs from the sound bar label to its clickable row; the next three taps
        // reach the search step on the wired path.
        SetupUser.find(wizard, R.string.setup_multiroom_sound_bar).performClick();
        SetupUser.next(wizard);
        SetupUser.next(wizard);
        SetupUser.next(wizard);
        // A sound bar model, added unregistered once the wizard is searching.
        Speaker bar = new Speaker(InetAddress.getByName("127.0.0.2"), "Music Flow Bar", "LAS750M", 2, false);
        bar.setRegistered(false);
        speakers.add(bar);
        SetupUser.waitFor(() -> SetupUser.step(wizard) instanceof SpeakerListFragment);
        // Next on the speaker list ends the setup, and the guide is started with startActivity,
        // not for result.
        SetupUser.next(wizard);
        Intent guide = shadowOf(wizard).getNextStartedActivity();
        assertEquals(SoundBarActivity.class.getName(), guide.getComponent().getClassName());

        SoundBarActivity activity = open(guide);
        // With no option tapped, next leads to the optical description.
        SetupUser.next(activity);
        assertTrue(SetupUser.step(activity) instanceof OpticalDescriptionFragment);
        // The info button opens a help dialog, which is dismissed before going on.
        activity.findViewById(R.id.setup_info_button).performClick();
        SetupUser.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        SetupUser.next(activity);
        assertTrue(SetupUser.step(activity) instanceof ConnectionCompleteFragment);
        // Done at the end of a setup flow hands on to the update check.
        SetupUser.next(activity);
        assertTrue(activity.isFinishing());
        assertEquals(SetupUpdateCheckActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Settings -> Speakers -> the sound bar -> "Connect to TV": HDMI, done; the guide just closes. */
    @Test
    public void guideFromSettingsEndsWithoutUpdateCheck() throws Exception {
        speakers = new Speakers();
        // The bar is added before the app starts, so it can appear in settings without a setup.
        speakers.add(new Speaker(InetAddress.getByName("127.0.0.2"), "TV bar", "LAS750M", 2, false));
        MainActivity main = SpeakerUser.start(speakers);
        // The same menu path as SetupUser.openAddSpeaker, but the settings entry is chosen.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        NavigationActivity menu = Robolectric.buildActivity(NavigationActivity.class, menuIntent).setup().get();
        LibraryUser.idle();
        LibraryUser.click(menu, menu.getString(R.string.navigation_settings));
        shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        // The activity main starts once it has the menu's result is expected to be
        // SettingsRootActivity.
        SettingsRootActivity root = (SettingsRootActivity) LibraryUser.startNext(main);
        SpeakerUser.tapRow(root.findViewById(android.R.id.list), root.getString(R.string.settings_speakers));
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(root).getNextStartedActivityForResult().intent).setup();
        screens.add(settings);
        LibraryUser.idle();
        View list = SetupUser.step(settings.get()).getView().findViewById(android.R.id.list);
        // Speakers show up asynchronously, so the list is polled until the bar's name is in it.
        SpeakerUser.waitFor(() -> SpeakerUser.texts(list).contains("TV bar"));
        SpeakerUser.tapRow(list, "TV bar");
        // Looked up again from the current step after the tap, where the bar's own rows,
        // connect_to_tv among them, appear.
        View rows = SetupUser.step(settings.get()).getView().findViewById(android.R.id.list);
        String connectToTv = main.getString(R.string.connect_to_tv);
        SpeakerUser.waitFor(() -> SpeakerUser.texts(rows).contains(connectToTv));
        SpeakerUser.tapRow(rows, connectToTv);
        Intent guide = shadowOf(settings.get()).getNextStartedActivity();
        // from_setting is the extra that tells this entry apart from the setup flow.
        assertTrue(guide.getBooleanExtra("from_setting", false));

        SoundBarActivity activity = open(guide);
        // HDMI is tapped before next, instead of taking the default optical path.
        activity.findViewById(R.id.hdmi_connection).performClick();
        SetupUser.next(activity);
        assertTrue(SetupUser.step(activity) instanceof HdmiDescriptionFragment);
        SetupUser.next(activity);
        assertTrue(SetupUser.step(activity) instanceof ConnectionCompleteFragment);
        SetupUser.next(activity);
        assertTrue(activity.isFinishing());
        // Drains every intent the guide started; none of them may be the update check.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(SetupUpdateCheckActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    /**
     * The guide goes to the front of screens so leave() destroys it first, and frames then come at
     * display pace as they do for the wizard.
     */
    private SoundBarActivity open(Intent intent) {
        ActivityController<SoundBarActivity> controller = Robolectric.buildActivity(SoundBarActivity.class, intent).setup();
        screens.add(0, controller);
        SetupUser.atDisplayPace();
        return controller.get();
    }
}
