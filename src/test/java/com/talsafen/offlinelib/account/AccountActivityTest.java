/*
 * Tests the account screen against the local passport server, whose base URL setup keeps for the
 * browser checks. The main screen provides the drawer's login pane. AccountActivity is built from
 * the pane's captured intent, from the Premium deep link, or with no intent. Helpers find the page
 * shown in content_frame, fill in and submit the login form, and read the pane's two labels. The
 * tests cover signing in and out through the pane, signing in with no store available, rejected
 * sign-ins, the register and restore links, and a paid token that is refreshed when the screen is
 * left.
 */
package com.talsafen.offlinelib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * J20: the account screen, opened from the drawer's login pane and from the Premium prompt, against
 * the local passport; billing is the real library, which finds no store here.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private Application app;
    private String server;

    @Before
    public void passport() throws Exception {
        // start returns the server's base URL, and the register and restore pages are expected
        // under it.
        server = localserver.TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signingInFromTheLoginPaneShowsTheUserThereAndOnTheAccountScreenAndSigningOutClearsIt() throws Exception {
        TRRUActivity main = MainScreen.startBehindGate();
        // While signed out, the pane shows the generic account title and the sign-in prompt.
        assertPane(main, app.getString(R.string.account), app.getString(R.string.sign_in));

        // Robolectric only records the requested start, so the test builds AccountActivity itself
        // from the captured intent.
        ShadowActivity.IntentForResult opened = openFromPane(main);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, opened.intent).setup().get();
        signIn(account, "anna@example.com", "secret");
        // the pane asks the screen to close once signed in
        MainScreen.waitFor("the sign-in", account::isFinishing, 20);
        // The stored token is JSON carrying the user's email, and the same text is written to the
        // token file.
        String token = PromtPassportUtils.getPromtToken(app);
        assertEquals("anna@example.com", new JSONObject(token).getString("email"));
        assertEquals(token, PromtPassportUtils.readTokenFile(app));
        // Results are delivered by hand here, and the pane must update to the signed-in user even
        // though the result is RESULT_CANCELED.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertPane(main, "anna", "anna@example.com");

        // Opening the screen again while signed in must land directly on the info page instead of
        // the login form.
        opened = openFromPane(main);
        account = Robolectric.buildActivity(AccountActivity.class, opened.intent).setup().get();
        View info = page(account).getView();
        assertTrue(page(account) instanceof AccountInfoFragment);
        assertEquals("anna", ((TextView) info.findViewById(R.id.userlogin)).getText().toString());
        assertEquals("anna@example.com", ((TextView) info.findViewById(R.id.useremail)).getText().toString());

        // Signing out swaps back to the login page and empties the token file.
        info.findViewById(R.id.buttonSignOut).performClick();
        MainScreen.idle(100);
        assertTrue(page(account) instanceof AccountLoginFragment);
        assertFalse(PromtPassportUtils.isSignedIn(app));
        assertEquals("", PromtPassportUtils.readTokenFile(app));
        account.finish();
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertPane(main, app.getString(R.string.account), app.getString(R.string.sign_in));
    }

    @Test
    public void premiumSignsInInPlaceAndTheStoreThatIsNotThereSellsNothingSoPremiumStaysLocked() {
        TRRUActivity main = MainScreen.startBehindGate();
        TranslatorFragment translator = (TranslatorFragment) main.getSupportFragmentManager()
                .findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        // the store's Premium button sends this
        Intent premium = new Intent(Intent.ACTION_VIEW, Uri.parse("promtone://premium"));
        // The deep link must resolve to AccountActivity through the manifest's intent filters.
        ResolveInfo to = app.getPackageManager().resolveActivity(premium, 0);
        assertEquals(AccountActivity.class.getName(), to.activityInfo.name);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, premium).setup().get();

        signIn(account, "anna@example.com", "secret");
        MainScreen.waitFor("the account page", () -> page(account) instanceof AccountInfoFragment, 20);
        View info = page(account).getView();
        TextView error = info.findViewById(R.id.textError);
        // The billing client answers asynchronously, and the error text becoming visible is the
        // signal that it has replied.
        MainScreen.waitFor("the billing client's answer", () -> error.getVisibility() == View.VISIBLE, 20);

        // In this flow the screen stays open after sign-in; with no store there are no products,
        // and Premium is shown as inactive.
        assertFalse(account.isFinishing());
        assertEquals("anna", ((TextView) info.findViewById(R.id.userlogin)).getText().toString());
        assertEquals(app.getString(R.string.account_store_unavailable), error.getText().toString());
        assertEquals(0, ((LinearLayout) info.findViewById(R.id.layoutProducts)).getChildCount());
        assertEquals(app.getString(R.string.account_premium_inactive),
                ((TextView) info.findViewById(R.id.textSubscription)).getText().toString());
        assertFalse(PromtPassportUtils.isSubscribed(app));
        // Without a subscription the translator holds no offline dictionary, and the dictionary
        // stays disabled.
        assertNull(translator.getOfflineDictionary());
        assertFalse(translator.isOfflineDictionaryEnabled());
    }

    @Test
    public void emptyLoginOrPasswordGetsTheAuthErrorAndCancelledVkSignInOrAnAnswerThatIsNoTokenLeavesTheUserSignedOut() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The three pairs leave both fields empty, only the password empty, and only the login
        // empty.
        for (String[] typed : new String[][] {{"", ""}, {"anna@example.com", ""}, {"", "secret"}}) {
            // The toast count is taken before each attempt so the wait sees a new toast rather
            // than one left over from the previous pair.
            int toasts = ShadowToast.shownToastCount();
            // Keeping the current page lets the wait detect when a different login fragment has
            // replaced it.
            Fragment typedIn = page(account);
            signIn(account, typed[0], typed[1]);
            MainScreen.waitFor("the message", () -> ShadowToast.shownToastCount() > toasts, 20);
            // a failed sign-in signs off and shows a fresh login page
            MainScreen.waitFor("the fresh page", () -> page(account) != typedIn && page(account).getView() != null, 20);
            assertEquals(app.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());
            assertTrue(page(account) instanceof AccountLoginFragment);
            assertFalse(PromtPassportUtils.isSignedIn(app));
        }

        page(account).getView().findViewById(R.id.buttonVkontakte).performClick();
        // The social sign-in is started for a result; a cancelled result with no data must leave
        // the user signed out and no token held.
        ShadowActivity.IntentForResult vk = shadowOf(account).getNextStartedActivityForResult();
        shadowOf(account).receiveResult(vk.intent, Activity.RESULT_CANCELED, null);
        MainScreen.idle(100);
        assertTrue(page(account) instanceof AccountLoginFragment);
        assertFalse(PromtPassportUtils.isSignedIn(app));
        assertNull(account.getPromtToken());

        // The method is called directly, without a server, so only the response handling is
        // exercised.
        account.passportTokenReceived("<html>Service Unavailable</html>", ""); // an answer that is no token
        assertTrue(page(account) instanceof AccountLoginFragment);
        assertFalse(PromtPassportUtils.isSignedIn(app));
    }

    @Test
    public void registerAndRestoreOpenThePassportsPagesInTheBrowser() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View login = page(account).getView();

        login.findViewById(R.id.buttonRegister).performClick();
        assertEquals(server + "/passport/register", nextBrowsed(account));
        login.findViewById(R.id.textRestorePassword).performClick();
        assertEquals(server + "/passport/restore", nextBrowsed(account));
    }

    /**
     * Only this test makes the account paid, as the passport's token would tell it; the token is
     * refreshed when the screen is left, and the passport reports no subscription.
     */
    @Test
    public void subscriberSeesPremiumWithoutTheStoreAndLeavingRefreshesTheTokenFromThePassport() throws Exception {
        // CLOSE_AFTER_LOGIN makes the screen finish once signed in, and the wait on isFinishing
        // relies on that.
        Intent toClose = new Intent(app, AccountActivity.class).putExtra(AccountActivityBase.CLOSE_AFTER_LOGIN, true);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, toClose).setup().get();
        signIn(account, "anna@example.com", "secret");
        MainScreen.waitFor("the sign-in", account::isFinishing, 20);
        // The signed-in token gains pay_product_info with an expiry one day ahead (86400000 ms),
        // and isSubscribed then reports true.
        JSONObject paid = new JSONObject(PromtPassportUtils.getPromtToken(app)).put("pay_product_info", new JSONObject()
                .put("pay_provider", "Google").put("product_id", "com.talsafen.subs1")
                .put("expiration_date", System.currentTimeMillis() + 86400000L));
        // Both the token file and the stored token receive the paid JSON before a new screen is
        // built.
        PromtPassportUtils.writeTokenFile(paid.toString(), app);
        PromtPassportUtils.setPromtToken(app, paid.toString());
        assertTrue(PromtPassportUtils.isSubscribed(app));

        AccountActivity subscriber = Robolectric.buildActivity(AccountActivity.class).setup().get();
        MainScreen.idle(500);
        View info = page(subscriber).getView();
        assertEquals(app.getString(R.string.account_premium_active),
                ((TextView) info.findViewById(R.id.textSubscription)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.buttonManageSubscriptions).getVisibility());
        // An active subscription needs no store query, so no error is shown and no products are
        // listed.
        assertEquals(View.GONE, info.findViewById(R.id.textError).getVisibility()); // no store asked
        assertEquals(0, ((LinearLayout) info.findViewById(R.id.layoutProducts)).getChildCount());

        // Leaving the screen fetches a fresh token from the passport, which reports no
        // subscription, so isSubscribed turns false again.
        subscriber.onBackPressed();
        MainScreen.waitFor("the refreshed token", () -> !PromtPassportUtils.isSubscribed(app), 20);
        String token = PromtPassportUtils.getPromtToken(app);
        assertEquals("anna@example.com", new JSONObject(token).getString("email"));
        assertEquals(token, PromtPassportUtils.readTokenFile(app));
        assertTrue(subscriber.isFinishing());
    }

    /**
     * Switching pages puts a different fragment here, so callers look it up afresh each time
     * instead of keeping it.
     */
    private static Fragment page(AccountActivity account) {
        return account.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * This only works while the login page is shown, because it looks up that page's form fields.
     */
    private static void signIn(AccountActivity account, String login, String password) {
        View page = page(account).getView();
        ((EditText) page.findViewById(R.id.login)).setText(login);
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.buttonPromt).performClick();
    }

    /** A click on the drawer's login pane; the account screen it asks for. */
    private static ShadowActivity.IntentForResult openFromPane(TRRUActivity main) {
        // The screen is started for a result, so it is read from the started-for-result queue and
        // not from the plain started-activity queue.
        main.findViewById(R.id.lvHeader).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AccountActivity.class.getName(), opened.intent.getComponent().getClassName());
        return opened;
    }

    private static void assertPane(TRRUActivity main, String title, String description) {
        MainScreen.idle(100);
        assertEquals(title, ((TextView) main.findViewById(R.id.account_title)).getText().toString());
        assertEquals(description, ((TextView) main.findViewById(R.id.sign_in_description)).getText().toString());
    }

    /** The page the screen opens in the browser (it starts it from a worker thread). */
    private static String nextBrowsed(AccountActivity account) {
        // A one-element array lets the lambda store the intent it finds, because captured locals
        // must be effectively final.
        Intent[] browsed = new Intent[1];
        MainScreen.waitFor("the browser", () -> (browsed[0] = shadowOf(account).getNextStartedActivity()) != null, 20);
        assertEquals(Intent.ACTION_VIEW, browsed[0].getAction());
        assertNotNull(browsed[0].getData());
        return browsed[0].getData().toString();
    }
}
