/*
 * Checks PromtPassportUtils' rules for the signed-in and subscribed state and for refreshing the
 * token, against the local server started before each test. Tokens are JSON strings built by
 * token(); their product id and their expiration time in milliseconds decide the subscription. As
 * the assertions show, signed-in follows only whether a token is stored, while subscribed also
 * needs a non-empty product that expires later than now. A refresh the server refuses, or one that
 * cannot be asked because the token has no refresh_token, leaves both the stored token and the
 * token file unchanged.
 */
package com.talsafen.promtservicelib.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: the rules of the signed-in and subscribed state and of the token refresh. */
@RunWith(RobolectricTestRunner.class)
public class PromtPassportUtilsTest {

    private Application app;

    @Before
    public void passport() throws Exception {
        localserver.TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void subscribedOnlyWhileSignedInWithAProductThatHasNotExpired() {
        long now = System.currentTimeMillis();
        // 86400000 ms is one day, so this token expires a day from now.
        PromtPassportUtils.setPromtToken(app, token("r.x", "premium_year", now + 86400000L));
        assertTrue(PromtPassportUtils.isSubscribed(app));

        // Expired one second ago: still signed in, but no longer subscribed.
        PromtPassportUtils.setPromtToken(app, token("r.x", "premium_year", now - 1000L));
        assertTrue(PromtPassportUtils.isSignedIn(app));
        assertFalse(PromtPassportUtils.isSubscribed(app));
        // An empty product id is no subscription, even before its expiry.
        PromtPassportUtils.setPromtToken(app, token("r.x", "", now + 86400000L));
        assertFalse(PromtPassportUtils.isSubscribed(app));
        PromtPassportUtils.setPromtToken(app, null);
        assertFalse(PromtPassportUtils.isSignedIn(app));
        assertFalse(PromtPassportUtils.isSubscribed(app));
    }

    @Test
    public void aRefreshThePassportRefusesOrCannotAskKeepsTheToken() {
        // The refresh token is a value the server is expected to reject, so the refresh must keep
        // the old token in memory and in the file.
        String refused = token("not-a-refresh-token", "premium_year", System.currentTimeMillis() + 86400000L);
        PromtPassportUtils.writeTokenFile(refused, app);
        PromtPassportUtils.setPromtToken(app, refused);
        PromtPassportUtils.refreshToken(app);
        assertEquals(refused, PromtPassportUtils.getPromtToken(app));
        assertEquals(refused, PromtPassportUtils.readTokenFile(app));
        assertTrue(PromtPassportUtils.isSubscribed(app));

        String without = "{\"access_token\":\"a\",\"token_type\":\"bearer\",\"user_id\":\"1\"}";
        // With the file deleted, readTokenFile gives an empty string, and the failed refresh must
        // not write a file.
        PromtPassportUtils.deleteTokenFile(app);
        PromtPassportUtils.setPromtToken(app, without);
        PromtPassportUtils.refreshToken(app);
        assertEquals(without, PromtPassportUtils.getPromtToken(app));
        assertEquals("", PromtPassportUtils.readTokenFile(app));
    }

    /** A passport token; the subscription is set here by the test alone. */
    private static String token(String refresh, String product, long expires) {
        // Arguments are concatenated without escaping, so they must not contain quotes; expires is
        // written as a bare JSON number.
        return "{\"access_token\":\"a\",\"token_type\":\"bearer\",\"refresh_token\":\"" + refresh + "\",\"user_id\":\"1\","
                + "\"email\":\"user@example.com\",\"display_name\":\"User\",\"pay_product_info\":{\"pay_provider\":\"Google\","
                + "\"product_id\":\"" + product + "\",\"expiration_date\":" + expires + "}}";
    }
}
