/*
 * Drives the JukeTokenProcess singleton through sign-in and refresh against an online server that
 * OnlineServer.start runs in the test, whose juke account the test edits between runs. Each run
 * clears the outcome list, registers the listener again, starts the process and waits until the
 * listener has been called. The test then reads the tokens, the premium flag and the expiry date
 * off the JukeAccountManager singleton. setUp resets the token info so that tokens from one test
 * do not carry into the next.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lge.media.musicflow.onlineservice.OnlineUser;
import com.lge.media.musicflow.onlineservice.embedded.Requestable;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.online.JukeService;
import standin.online.OnlineServer;

/**
 * The sign-in chain (MSH token, STS token, subscriptions, purchases) against the online stand-in:
 * what decides a premium user, and the token refresh the screens start on a 401.
 */
@RunWith(RobolectricTestRunner.class)
public class JukeTokenProcessTest {
    private static final String USER = "lena@example.com";

    private OnlineServer online;
    private JukeAccountManager account;
    private JukeTokenProcess process;
    /** Outcomes handed to the listener; the process holds it only weakly. */
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Kept in a field so the lambda stays reachable for the whole test; a local one could be
     * collected while the process still runs.
     */
    private final Requestable listener = outcomes::add;

    @Before
    public void setUp() throws Exception {
        online = OnlineServer.start();
        account = JukeAccountManager.getInstance();
        // Both singletons outlive a test, so stale tokens are cleared before each one.
        account.resetTokenInfo();
        process = JukeTokenProcess.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        OnlineServer.stop();
    }

    /**
     * Registers again before every run and returns the first outcome. The process must already
     * have stopped by the time that outcome arrives.
     */
    private String signIn(String user, String password) throws Exception {
        outcomes.clear();
        process.registerListener(listener);
        process.loginProcess(user, password);
        OnlineUser.waitFor(() -> !outcomes.isEmpty());
        assertFalse(process.isRunning());
        return outcomes.get(0);
    }

    @Test
    public void premiumFollowsTheSubscriptionOrAPurchase() throws Exception {
        JukeService.Account stored = online.juke.account(USER);
        // A refused password ends in TOKEN_PROCESS_FAIL and leaves no access token stored.
        assertEquals("TOKEN_PROCESS_FAIL", signIn(USER, "wrong"));
        assertNull(account.getAccessToken());

        // a subscription that ran out: signed in, tokens kept, not premium, the expiry known
        assertEquals("TOKEN_PROCESS_SUCCEED", signIn(USER, "secret"));
        assertFalse(account.isPremiumUser());
        assertNotNull(account.getAccessToken());
        // The expiry date is the account's subscribedUntil string, handed through unchanged.
        assertEquals(stored.subscribedUntil, account.getExpiryDate());

        // A far-off date together with the active flag is what makes the next sign-in premium.
        stored.subscribedUntil = "2099-12-31T00:00:00Z";
        stored.active = true;
        assertEquals("TOKEN_PROCESS_SUCCEED", signIn(USER, "secret"));
        assertTrue(account.isPremiumUser());

        // never subscribed and nothing purchased: the purchases step drops the tokens
        account.resetTokenInfo();
        stored.subscribedUntil = null;
        assertEquals("TOKEN_PROCESS_SUCCEED", signIn(USER, "secret"));
        assertFalse(account.isPremiumUser());
        // The outcome is still TOKEN_PROCESS_SUCCEED although both tokens end null, so success
        // alone does not mean tokens are held.
        assertNull(account.getAccessToken());
        assertNull(account.getRefreshToken());
    }

    @Test
    public void refreshGetsNewTokensOnceForEachRefreshToken() throws Exception {
        online.juke.account(USER).subscribedUntil = "2099-12-31T00:00:00Z";
        online.juke.account(USER).active = true;
        signIn(USER, "secret");
        String access = account.getAccessToken();
        String refresh = account.getRefreshToken();
        // The tokens just issued stop being valid on the server, so only the refresh path can get
        // usable ones.
        online.juke.expireTokens();

        outcomes.clear();
        process.registerListener(listener);
        process.refreshTokenProcess();
        OnlineUser.waitFor(() -> !outcomes.isEmpty());
        assertEquals("TOKEN_PROCESS_SUCCEED", outcomes.get(0));
        // Both tokens change, so the refresh token is replaced on every refresh and not only the
        // access token.
        assertNotEquals(access, account.getAccessToken());
        assertNotEquals(refresh, account.getRefreshToken());
        assertTrue(account.isPremiumUser());

        // a refresh token that was used already is refused
        account.setRefreshToken(refresh);
        outcomes.clear();
        process.registerListener(listener);
        process.refreshTokenProcess();
        OnlineUser.waitFor(() -> !outcomes.isEmpty());
        // The first refresh spent the old refresh token, so sending it again fails.
        assertEquals("TOKEN_PROCESS_FAIL", outcomes.get(0));
    }
}
