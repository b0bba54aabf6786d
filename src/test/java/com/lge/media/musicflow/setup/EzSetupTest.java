/*
 * Runs the Bluetooth LE setup of a new speaker end to end. Each test starts speakers and
 * MainActivity, puts a BleSpeaker in setup mode and opens the add-speaker screen, whose scan
 * starts SetupProcessActivity for a result. The test builds that activity from the captured intent
 * and supplies the Wi-Fi password. It then checks the messages BleSpeaker recorded, the routes
 * MediaRouteService lists, and the results handed back to PrepareSetupActivity. The prepare and
 * process fields are filled by speakerInSetupMode and read by open and the tests, so that helper
 * must run first. Every controller built is kept in screens for leave to tear down.
 */
package com.lge.media.musicflow.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.SpeakerUser;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;
import com.lge.media.musicflow.setup.ezsetup.SetupProcessActivity;
import com.lge.media.musicflow.setup.update.SetupUpdateCheckActivity;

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
import java.util.Arrays;
import java.util.List;

import speaker.Speaker;
import speaker.Speakers;

/** Adding a speaker over Bluetooth LE (EZ setup), from the app's menu. */
@RunWith(RobolectricTestRunner.class)
public class EzSetupTest {
    /**
     * Built in speakerInSetupMode, which every test calls, and handed to SpeakerUser.leave after
     * each test.
     */
    private Speakers speakers;

    /**
     * The setup process is put first by open and PrepareSetupActivity comes last, so leave
     * destroys the child screen before the one that started it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The setup screens close (Android destroys finished activities), then the phone leaves the Wi-Fi. */
    @After
    public void leave() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        SpeakerUser.leave(speakers);
    }

    @Test
    public void bleSetupAddsTheSpeaker() throws Exception {
        BleSpeaker ble = speakerInSetupMode();
        SetupProcessActivity setup = sendCredentials(ble, "secret");
        // The single bottom button appears once setup ends; this wait allows up to 30000 ms.
        SpeakerUser.waitFor(() -> shown(setup, R.id.btn_bottom_single), 30000);
        // Entries 1 to 3 of the recorded writes are checked; the entry at index 0 is left out.
        // Command 0 follows the SSID and the typed password.
        assertEquals(Arrays.asList("ssid=Home", "password=secret", "command=0"), ble.written.subList(1, 4));
        setup.findViewById(R.id.btn_bottom_single).performClick();
        // Pressing the button leads to the speaker being renamed, which the test waits for; the
        // setup then finishes and starts SetupUpdateCheckActivity.
        SpeakerUser.waitFor(() -> "Music Flow 1".equals(ble.speaker.getName()));
        assertTrue(setup.isFinishing());
        assertEquals(SetupUpdateCheckActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // The setup result is handed back to PrepareSetupActivity by hand, which must then finish
        // with RESULT_OK.
        shadowOf(prepare).receiveResult(process.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        assertTrue(prepare.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prepare).getResultCode());
        // BleSpeaker added the speaker unregistered, yet its route, keyed by the speaker's id,
        // must now be registered and carry the new name.
        MusicFlowRoute route = MediaRouteService.getDevices().get(ble.speaker.id);
        assertTrue(route.isRegistered());
        assertEquals("Music Flow 1", route.getDisplayName());
    }

    /**
     * A wireless speaker of the system knows the home Wi-Fi and its mesh: the new speaker gets them with the
     * mesh id (command "1"), and the password is not asked for.
     */
    @Test
    public void speakerOfTheSystemGivesItsNetwork() throws Exception {
        Speaker kitchen = new Speaker(InetAddress.getByName("127.0.0.3"), "Kitchen", "NP8540", 1, false);
        // Kitchen holds the home SSID, password and network id 7. The BleSpeaker expects the same
        // password, so whatever Kitchen supplies is accepted.
        kitchen.setHomeNetwork("Home", "secret-home", 7);
        BleSpeaker ble = speakerInSetupMode("secret-home", kitchen);
        SetupProcessActivity setup = open();
        // The app asks Kitchen for its network before next is pressed, and no password dialog is
        // opened in this test.
        SpeakerUser.waitFor(() -> !kitchen.received("NETWORK_INFO_REQ").isEmpty());
        SpeakerUser.look();
        setup.findViewById(R.id.btn_bottom_right).performClick();
        SpeakerUser.waitFor(() -> shown(setup, R.id.btn_bottom_single), 30000);
        // Command 1 sends the network id between the SSID and the password, all of them Kitchen's.
        assertEquals(Arrays.asList("ssid=Home", "network=7", "password=secret-home", "command=1"),
                ble.written.subList(1, 5));
        // Kitchen is never asked to share its network wirelessly; the credentials reach the new
        // speaker over Bluetooth only.
        assertTrue(kitchen.received("SHARE_NW_WIRELESS").isEmpty());
        assertTrue(MediaRouteService.getDevices().containsKey(ble.speaker.id));
    }

    /** The speaker reports a wrong Wi-Fi password: the password is asked for again, and then it joins. */
    @Test
    public void wrongPasswordIsAskedForAgain() throws Exception {
        BleSpeaker ble = speakerInSetupMode();
        SetupProcessActivity setup = sendCredentials(ble, "secrte");
        // Waits for an alert dialog whose message view is shown, which is the password prompt
        // raised again after the speaker's wrong-password notice.
        SpeakerUser.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.message).isShown());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.ap_password)).setText("secret");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SpeakerUser.waitFor(() -> shown(setup, R.id.btn_bottom_single), 30000);
        // The wrong password was written once, and the write just before the last command 0
        // carries the corrected one, so the retry resends the password ahead of the command.
        assertTrue(ble.written.contains("password=secrte"));
        assertEquals("password=secret", ble.written.get(ble.written.lastIndexOf("command=0") - 1));
        assertTrue(MediaRouteService.getDevices().containsKey(ble.speaker.id));
    }

    /** The speaker takes the credentials but never shows up on the network: after 60 s setup fails. */
    @Test
    public void speakerThatNeverAppearsFailsTheSetup() throws Exception {
        BleSpeaker ble = speakerInSetupMode();
        // With reachesNetwork false, the speaker accepts the credentials but is never added to the
        // speaker set.
        ble.reachesNetwork = false;
        SetupProcessActivity setup = sendCredentials(ble, "secret");
        // At 59 s no failure dialog is up; 2 s later, past 60 s, it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        // The negative button leads to the help button, and no route was added.
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SpeakerUser.waitFor(() -> shown(setup, R.id.setup_help_button));
        assertTrue(MediaRouteService.getDevices().isEmpty());

        setup.findViewById(R.id.setup_help_button).performClick();
        // Help returns code 801; handing that to PrepareSetupActivity makes it start
        // SetupWelcomeActivity with request code 701.
        assertEquals(801, shadowOf(setup).getResultCode());
        shadowOf(prepare).receiveResult(process.intent, 801, null);
        LibraryUser.idle();
        ShadowActivity.IntentForResult manual = shadowOf(prepare).getNextStartedActivityForResult();
        assertEquals(701, manual.requestCode);
        assertEquals(SetupWelcomeActivity.class.getName(), manual.intent.getComponent().getClassName());
    }

    /** A Bluetooth name without the "(...)" suffix is listed as it is. */
    @Test
    public void speakerNamedWithoutSuffixIsListed() throws Exception {
        // Set before speakerInSetupMode, which renames the advertised device after advertise; the
        // list must show the name unchanged.
        bluetoothName = "Smart Audio NP8540";
        speakerInSetupMode();
        assertTrue(SpeakerUser.texts(open().findViewById(android.R.id.list)).contains("Smart Audio NP8540"));
    }

    /**
     * Both set by speakerInSetupMode: the add-speaker screen and the setup process it started for
     * a result.
     */
    private PrepareSetupActivity prepare;
    private ShadowActivity.IntentForResult process;
    /** The name the new speaker shows over Bluetooth, when not its own. */
    private String bluetoothName;

    /**
     * The app started on the home Wi-Fi, a new speaker switched on in setup mode; menu -> "Add speakers",
     * next: the BLE scan finds it and the setup process lists it, ticked.
     */
    private BleSpeaker speakerInSetupMode() throws Exception {
        return speakerInSetupMode("secret");
    }

    /** The same, with that home Wi-Fi password and those speakers set up before. */
    private BleSpeaker speakerInSetupMode(String homePassword, Speaker... setUp) throws Exception {
        // Speakers set up earlier join the set before the app starts.
        speakers = new Speakers();
        for (Speaker speaker : setUp) {
            speakers.add(speaker);
        }
        SetupUser.phoneReady();
        MainActivity main = SpeakerUser.start(speakers);
        SetupUser.onHomeWifi();
        BleSpeaker ble = new BleSpeaker(speakers,
                new Speaker(InetAddress.getByName("127.0.0.2"), "Music Flow", "NP8540", 1, false), "Home", homePassword);
        // The scanner holds the advertisement before the add-speaker screen opens.
        ble.advertise();
        if (bluetoothName != null) {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ble.speaker.btMac)).setName(bluetoothName);
        }

        ActivityController<PrepareSetupActivity> controller = SetupUser.openAddSpeaker(main);
        screens.add(controller);
        prepare = controller.get();
        // Next starts the scan. After 11 s of main-looper time, PrepareSetupActivity must have
        // started the setup process with request code 700.
        prepare.findViewById(android.R.id.button2).performClick();
        LibraryUser.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        process = shadowOf(prepare).getNextStartedActivityForResult();
        assertEquals(700, process.requestCode);
        return ble;
    }

    /** The setup process the scan led to, once it lists the new speaker ticked. */
    private SetupProcessActivity open() {
        ActivityController<SetupProcessActivity> controller = Robolectric.buildActivity(SetupProcessActivity.class, process.intent).setup();
        // Put first so that leave destroys it before PrepareSetupActivity.
        screens.add(0, controller);
        SetupProcessActivity setup = controller.get();
        View list = setup.findViewById(android.R.id.list);
        // Polls until the list holds a checkbox and it is ticked.
        SpeakerUser.waitFor(() -> LibraryUser.find(list, CheckBox.class) != null && LibraryUser.find(list, CheckBox.class).isChecked());
        return setup;
    }

    /** The listed speaker is ticked; next, and the home Wi-Fi's password. */
    private SetupProcessActivity sendCredentials(BleSpeaker ble, String password) {
        SetupProcessActivity setup = open();
        // The list shows the Bluetooth name up to its opening bracket; the suffix-less test calls
        // open directly and never reaches this.
        assertTrue(SpeakerUser.texts(setup.findViewById(android.R.id.list))
                .contains(ble.speaker.btName.substring(0, ble.speaker.btName.indexOf('('))));
        setup.findViewById(R.id.btn_bottom_right).performClick();
        LibraryUser.idle();
        // Next raises the Wi-Fi password dialog; the text typed here is what BleSpeaker compares
        // with its own password.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ap_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LibraryUser.idle();
        return setup;
    }

    private static boolean shown(Activity activity, int id) {
        // A view missing from the current layout counts as not shown.
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
