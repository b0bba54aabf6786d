/*
 * Drives the manual setup wizard end to end under Robolectric. Each test opens the main screen
 * against a set of fake speakers, walks the wizard's steps by tapping their buttons, then adds a
 * fake Speaker on a loopback address and waits, through SetupUser, until the app has found and
 * registered it. The fields hold the state a test leaves behind: the fake speakers, and the
 * controllers of the screens opened from main, wizard in front. leave() destroys those screens in
 * list order and then hands the speakers to SpeakerUser.leave. Wi-Fi state is set through
 * SetupUser before the wizard reads it.
 */
package com.lge.media.musicflow.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;
import com.lge.media.musicflow.setup.steps.AddProductDescriptionFragment;
import com.lge.media.musicflow.setup.steps.ChangeApFragment;
import com.lge.media.musicflow.setup.steps.ConnectSpeakerFragment;
import com.lge.media.musicflow.setup.steps.ConnectSpeakerFragment2;
import com.lge.media.musicflow.setup.steps.EnterPasswordFragment;
import com.lge.media.musicflow.setup.steps.NetworkErrorFragment;
import com.lge.media.musicflow.setup.steps.ProductSelectFragment;
import com.lge.media.musicflow.setup.steps.SelectConnectionModeFragment;
import com.lge.media.musicflow.setup.steps.SpeakerListFragment;
import com.lge.media.musicflow.setup.steps.WiredDescriptionFragment;
import com.lge.media.musicflow.setup.steps.WirelessDescriptionFragment;
import com.lge.media.musicflow.setup.steps.dialog.ConnectionGuideDialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import speaker.Speaker;
import speaker.Speakers;

/** The manual setup wizard (a phone without Bluetooth LE), from the app's menu. */
@RunWith(RobolectricTestRunner.class)
public class ManualSetupTest {
    /**
     * Each test sets this, directly or through openWizardController, before leave() passes it to
     * SpeakerUser.leave.
     */
    private Speakers speakers;
    /**
     * Wizards are inserted at index 0, so they are destroyed before the PrepareSetupActivity that
     * started them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void leave() {
        for (ActivityController<?> screen : screens) {
            // Pause, stop and destroy in lifecycle order, for each controller in list order.
            screen.pause().stop().destroy();
        }
        // Runs only after every screen in the list has been destroyed.
        SpeakerUser.leave(speakers);
    }

    /** Smart audio, wired: the speaker plugged into the router shows up and is registered. */
    @Test
    public void wiredSpeakerIsFoundAndRegistered() throws Exception {
        SetupWelcomeActivity wizard = openWizard();
        // With no option tapped, each next follows the wired path: product select, connection
        // mode, wired description, then the connect step that searches for speakers.
        assertTrue(SetupUser.step(wizard) instanceof ProductSelectFragment);
        SetupUser.next(wizard);
        assertTrue(SetupUser.step(wizard) instanceof SelectConnectionModeFragment);
        SetupUser.next(wizard);
        assertTrue(SetupUser.step(wizard) instanceof WiredDescriptionFragment);
        SetupUser.next(wizard);
        assertTrue(SetupUser.step(wizard) instanceof ConnectSpeakerFragment);

        // Added only once the wizard has reached the search step; setRegistered(false) makes it a
        // speaker that still needs registering.
        Speaker speaker = new Speaker(InetAddress.getByName("127.0.0.2"), "Music Flow", "NP8540", 1, false);
        speaker.setRegistered(false);
        speakers.add(speaker);
        SetupUser.waitFor(() -> SetupUser.step(wizard) instanceof SpeakerListFragment);
        // The list fills in asynchronously, so the row text is waited for as well as the step.
        SetupUser.waitFor(() -> LibraryUser.find(wizard.findViewById(R.id.list), "Music Flow 1") != null);
        // button2 on the list page registers the speaker; the wait checks both the route service's
        // entry for its id and the name the speaker now holds.
        wizard.findViewById(android.R.id.button2).performClick();
        SetupUser.waitFor(() -> MediaRouteService.getDevices().containsKey(speaker.id)
                && MediaRouteService.getDevices().get(speaker.id).isRegistered()
                && "Music Flow 1".equals(speaker.getName()));
        // Finishing with RESULT_OK is what the wizard's caller receives.
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    /**
     * Smart audio, wireless: the phone joins the speaker's setup AP, the app hands it the home Wi-Fi's name
     * and password; back on the home Wi-Fi the speaker is found there and registered.
     */
    @Test
    public void wirelessSpeakerGetsTheHomeWifiThroughItsSetupAp() throws Exception {
        SetupUser.locationReady();
        // The same address onItsAp is created on, so traffic the wizard sends to the setup AP
        // reaches that fake speaker.
        System.setProperty("setup.softap.address", "127.0.0.3");
        Speaker onItsAp = new Speaker(InetAddress.getByName("127.0.0.3"), "Music Flow", "NP8540", 1, false);
        onItsAp.setRegistered(false);
        ActivityController<SetupWelcomeActivity> controller = openWizardController();
        SetupWelcomeActivity wizard = controller.get();
        SetupUser.next(wizard);
        // On the connection-mode step the wireless option is tapped before next, leaving the wired
        // path.
        wizard.findViewById(R.id.wireless_connection).performClick();
        SetupUser.next(wizard);
        assertTrue(SetupUser.step(wizard) instanceof WirelessDescriptionFragment);
        SetupUser.next(wizard);
        assertTrue(SetupUser.step(wizard) instanceof ChangeApFragment);

        // in the phone's Wi-Fi settings, the user joins the speaker's setup AP and comes back
        controller.pause().stop();
        // The phone now reports the SSID from setup_change_ap_ssid, and onItsAp appears only while
        // the activity is stopped, so both are in place when the wizard resumes.
        SetupUser.onWifi(wizard.getString(R.string.setup_change_ap_ssid));
        speakers.add(onItsAp);
        controller.restart().start().resume();
        SetupUser.settle();
        assertTrue(SetupUser.step(wizard) instanceof EnterPasswordFragment);
        ((EditText) wizard.findViewById(R.id.ap_password)).setText("secret");
        // button1 submits the typed password.
        wizard.findViewById(android.R.id.button1).performClick();
        SetupUser.settle();
        assertTrue(SetupUser.step(wizard) instanceof ConnectSpeakerFragment2);
        // The speaker answers on its own thread, so the first SHARE_HOME_INFO is waited for before
        // its fields are read; its ssid is "Home", the AP put in the scan by locationReady.
        SetupUser.waitFor(() -> !onItsAp.received("SHARE_HOME_INFO").isEmpty());
        assertEquals("Home", onItsAp.received("SHARE_HOME_INFO").get(0).get("ssid").getAsString());
        assertEquals("secret", onItsAp.received("SHARE_HOME_INFO").get(0).get("pwd").getAsString());

        // the speaker leaves its AP for the home Wi-Fi, and so does the phone
        onItsAp.setAnswering(false);
        // With onItsAp silent and a second Speaker on the home address, the wizard can only find
        // the speaker on the home network.
        SetupUser.onHomeWifi();
        Speaker atHome = new Speaker(InetAddress.getByName("127.0.0.2"), "Music Flow", "NP8540", 1, false);
        atHome.setRegistered(false);
        speakers.add(atHome);
        SetupUser.waitFor(() -> SetupUser.step(wizard) instanceof SpeakerListFragment);
        wizard.findViewById(android.R.id.button2).performClick();
        SetupUser.waitFor(() -> "Music Flow 1".equals(atHome.getName()));
        assertTrue(wizard.isFinishing());
    }

    /**
     * With a wireless speaker set up already, a new one is added to that system: the set-up speaker shares
     * its network while the new one looks for it, and stops sharing when the wizard closes.
     */
    @Test
    public void addingToAWirelessSystemSharesItsNetwork() throws Exception {
        // One speaker is running from the start; the other tests start with none.
        speakers = Speakers.start(1);
        Speaker known = speakers.get(0);
        MainActivity main = SpeakerUser.start(speakers);
        SetupUser.onHomeWifi();
        ActivityController<PrepareSetupActivity> prepare = SetupUser.openAddSpeaker(main);
        screens.add(prepare);
        // PrepareSetupActivity starts AddProductActivity for result; it is built by hand because
        // openWizard expects SetupWelcomeActivity and request 701.
        ShadowActivity.IntentForResult start = shadowOf(prepare.get()).getNextStartedActivityForResult();
        assertEquals(AddProductActivity.class.getName(), start.intent.getComponent().getClassName());
        ActivityController<AddProductActivity> controller = Robolectric.buildActivity(AddProductActivity.class, start.intent).setup();
        screens.add(0, controller);
        AddProductActivity wizard = controller.get();
        // openWizard does this itself; this wizard was built without it.
        SetupUser.atDisplayPace();
        SetupUser.next(wizard);
        wizard.findViewById(R.id.wireless_connection).performClick();
        SetupUser.next(wizard);
        assertTrue(SetupUser.step(wizard) instanceof AddProductDescriptionFragment);
        SetupUser.next(wizard);
        assertTrue(SetupUser.step(wizard) instanceof ConnectSpeakerFragment);
        // The known speaker must have been told to share before the new one is added.
        SetupUser.waitFor(() -> sharing(known));

        Speaker added = new Speaker(InetAddress.getByName("127.0.0.3"), "Music Flow", "NP8340", 1, false);
        added.setRegistered(false);
        speakers.add(added);
        SetupUser.waitFor(() -> SetupUser.step(wizard) instanceof SpeakerListFragment);
        SetupUser.step(wizard).getView().findViewById(android.R.id.button2).performClick();
        SetupUser.waitFor(() -> MediaRouteService.getDevices().containsKey(added.id)
                && MediaRouteService.getDevices().get(added.id).isRegistered());
        assertTrue(wizard.isFinishing());
        // After the wizard stops, the known speaker must receive a SHARE_NW_WIRELESS with set
        // false.
        controller.pause().stop();
        SetupUser.waitFor(() -> !sharing(known));
    }

    /** Whether the last SHARE_NW_WIRELESS the speaker got switched sharing on. */
    private static boolean sharing(Speaker speaker) {
        // An empty history counts as not sharing; only the last message counts, so a later
        // set=false overrides an earlier set=true.
        List<JsonObject> shares = speaker.received("SHARE_NW_WIRELESS");
        return !shares.isEmpty() && shares.get(shares.size() - 1).get("set").getAsBoolean();
    }

    /** Nothing shows up within two minutes: the network error page. */
    @Test
    public void noSpeakerShowsTheNetworkError() throws Exception {
        SetupWelcomeActivity wizard = openWizard();
        SetupUser.next(wizard);
        SetupUser.next(wizard);
        SetupUser.next(wizard);
        assertTrue(SetupUser.step(wizard) instanceof ConnectSpeakerFragment);
        // 125 seconds of main-looper time pass in one call, past the two-minute search, with no
        // speaker ever added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertTrue(SetupUser.step(wizard) instanceof NetworkErrorFragment);

        // the help (wired connection guide), then search again: the wired steps from the start
        wizard.findViewById(R.id.setup_help_button).performClick();
        SetupUser.settle();
        // The guide is a dialog fragment, so it is looked for among the activity's fragments.
        assertTrue(wizard.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ConnectionGuideDialog));
        ShadowDialog.getLatestDialog().dismiss();
        wizard.findViewById(R.id.search_again_btn).performClick();
        SetupUser.settle();
        // Search again returns to the wired description step.
        assertTrue(SetupUser.step(wizard) instanceof WiredDescriptionFragment);
    }

    private SetupWelcomeActivity openWizard() throws Exception {
        return openWizardController().get();
    }

    /**
     * Fresh, empty speakers, the main screen, the phone on "Home", then the menu path to the
     * wizard; the controller is returned so a test can drive the wizard's lifecycle.
     */
    private ActivityController<SetupWelcomeActivity> openWizardController() throws Exception {
        speakers = new Speakers();
        MainActivity main = SpeakerUser.start(speakers);
        SetupUser.onHomeWifi();
        return SetupUser.openWizard(main, screens);
    }
}
