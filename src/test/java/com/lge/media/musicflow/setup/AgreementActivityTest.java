/*
 * Checks the first-run agreement flow. MainActivity starts AgreementActivity for a result, and the
 * test builds that activity from the captured intent. It presses the buttons step by step and
 * hands the result back to MainActivity by hand. Each accepted step is stored as a boolean in the
 * shared_prefs file. These flags decide whether MainActivity asks again and at which step a new
 * agreement opens. Declining finishes MainActivity and stops the playback service.
 */
package com.lge.media.musicflow.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lge.media.musicflow.Device;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.playback.PlaybackService;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.setup.googlecast.SetupGoogleCastActivity;
import com.lge.media.musicflow.setup.steps.EulaFragment;
import com.lge.media.musicflow.setup.steps.GoogleCastTermsFragment;
import com.lge.media.musicflow.setup.steps.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {
    @Test
    public void acceptingEveryStepSetsTheThreePrefs() {
        Device.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult agreement = startedAgreement(main);
        // The agreement is requested with code 17; receiveResult below replies to the same intent.
        assertEquals(17, agreement.requestCode);
        AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class, agreement.intent).setup().get();

        // Each accept returns the step it pressed on: first the licence step, then the cast-terms
        // step. The last step is only read, because its buttons are pressed directly.
        assertTrue(accept(activity) instanceof EulaFragment);
        assertTrue(accept(activity) instanceof GoogleCastTermsFragment);
        assertTrue(step(activity) instanceof WelcomeFragment);
        // On the welcome step, button2 finishes the agreement and also starts the setup activity
        // checked below, which the test builds so that it runs.
        activity.findViewById(android.R.id.button2).performClick();
        assertTrue(activity.isFinishing());
        Intent learnMore = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SetupGoogleCastActivity.class.getName(), learnMore.getComponent().getClassName());
        Robolectric.buildActivity(SetupGoogleCastActivity.class, learnMore).setup();
        // Robolectric does not pass results between activities, so the agreement's result code and
        // data are handed to MainActivity by hand.
        shadowOf(main).receiveResult(agreement.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());

        // All three flags are stored as true once the result has reached MainActivity.
        assertTrue(prefs().getBoolean("terms_of_use", false));
        assertTrue(prefs().getBoolean("agree_google_cast", false));
        assertTrue(prefs().getBoolean("skip_setup_wizard", false));
        assertFalse(main.isFinishing());
        // A new MainActivity reads the stored flags and starts no agreement, so startedAgreement
        // returns null.
        assertNull(startedAgreement(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void decliningClosesTheApp() {
        Device.setUp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Pending main-looper work runs before the playback service is read.
        shadowOf(Looper.getMainLooper()).idle();
        PlaybackService playback = MediaBaseActivity.getPlaybackService();
        ShadowActivity.IntentForResult agreement = startedAgreement(main);
        AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class, agreement.intent).setup().get();
        // button1 declines on the first step; the activity finishes without storing terms_of_use.
        activity.findViewById(android.R.id.button1).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("terms_of_use", false));

        shadowOf(main).receiveResult(agreement.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // The declined result finishes MainActivity; once it is destroyed, the playback service
        // must have stopped itself.
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(playback).isStoppedBySelf());
    }

    @Test
    public void agreementResumesAtTheFirstStepNotDone() {
        Device.setUp();
        // With only terms_of_use stored, a new agreement opens at the cast-terms step; adding
        // agree_google_cast moves the start on to the welcome step.
        prefs().edit().putBoolean("terms_of_use", true).commit();
        assertTrue(step(startAgreement()) instanceof GoogleCastTermsFragment);

        prefs().edit().putBoolean("agree_google_cast", true).commit();
        assertTrue(step(startAgreement()) instanceof WelcomeFragment);
    }

    private static AgreementActivity startAgreement() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult agreement = startedAgreement(main);
        assertEquals(17, agreement.requestCode);
        return Robolectric.buildActivity(AgreementActivity.class, agreement.intent).setup().get();
    }

    /** The agreement MainActivity opened, if any (the music cover may ask for storage access beside it). */
    private static ShadowActivity.IntentForResult startedAgreement(MainActivity main) {
        // Drains every activity started for a result and returns the first one aimed at
        // AgreementActivity, skipping the others and any intent without a component. Drained
        // entries are gone, so a second call on the same MainActivity finds none of them.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(AgreementActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Presses accept on the current step and returns the step that was accepted. */
    private static Fragment accept(AgreementActivity activity) {
        // The step is read before the click, because accepting replaces it with the next step.
        Fragment accepted = step(activity);
        activity.findViewById(android.R.id.button2).performClick();
        return accepted;
    }

    private static Fragment step(AgreementActivity activity) {
        // Fragment transactions are posted to the main looper, so it is idled before the
        // container's fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
    }
}
