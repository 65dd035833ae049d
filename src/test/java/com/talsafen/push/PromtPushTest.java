/*
 * Covers push handling across the app: push started from the tutorial, channel tags, taps on
 * messages, and the parsing of message payloads. The com.onesignal Notifications class is reset
 * before each test. The helpers read its tags, compare them as a key set whose values are all "1",
 * and tell whether a drawer page's fragment is visible. Tag changes are polled for with
 * MainScreen.waitFor rather than read once.
 */
package com.talsafen.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.onesignal.Notifications;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.pmtappfree.tutorial.TutorialActivityONE;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J21: push initialised from the tutorial, channel tags, push messages opening screens and links. */
@RunWith(RobolectricTestRunner.class)
public class PromtPushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // Clears the library's state, so push is not yet handling opens when a test begins.
        Notifications.reset();
    }

    @Test
    public void acceptingTheAgreementInitialisesPushAndTheChannelSwitchesSetTheTags() throws Exception {
        // a new user: the main screen sends the tutorial first
        TRRUActivity main = MainScreen.launch().setup().get();
        Intent sent = shadowOf(main).getNextStartedActivity();
        while (sent.getComponent() == null) // the permission requests
            sent = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivityONE.class.getName(), sent.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivityONE.class, sent).setup().get();
        MainScreen.idle(300);
        // Before the agreement is accepted, push does not handle opens.
        assertFalse(Notifications.opensAreHandled());

        tutorial.findViewById(R.id.cbAcceptLicense).performClick();
        tutorial.findViewById(R.id.btnNext).performClick();
        // Ticking the licence box and pressing Next is what starts push handling.
        assertTrue(Notifications.opensAreHandled());

        // Moves forward at most ten pages until the page with the news switch appears.
        for (int i = 0; i < 10 && tutorial.findViewById(R.id.cbNews) == null; i++) {
            tutorial.findViewById(R.id.btnNext).performClick();
            MainScreen.idle(100);
        }
        CheckBox news = tutorial.findViewById(R.id.cbNews);
        // Both the news switch and the discounts switch start checked.
        assertTrue(news.isChecked() && ((CheckBox) tutorial.findViewById(R.id.cbDiscounts)).isChecked());

        // Turning news off must drop subscribe_news and keep subscribe_sales; turning it back on
        // must restore subscribe_news.
        news.performClick();
        MainScreen.waitFor("the news tag dropped", () -> tags().has("subscribe_sales") && !tags().has("subscribe_news"), 5);
        news.performClick();
        MainScreen.waitFor("the news tag back", () -> tags().has("subscribe_sales") && tags().has("subscribe_news"), 5);
    }

    @Test
    public void aTappedPushOpensTheScreenItNamesOrItsLink() throws Exception {
        localserver.TestServer.start();
        TRRUActivity activity = MainScreen.startBehindGate(); // a later start: the agreement was accepted before
        MainScreen.idle(500);

        // The custom field is itself a JSON string; its a.page value history must bring up the
        // history page.
        Notifications.tap(app, "{\"title\":\"News\",\"alert\":\"Your history\",\"custom\":\"{\\\"i\\\":\\\"1\\\",\\\"a\\\":{\\\"page\\\":\\\"history\\\"}}\"}");
        MainScreen.waitFor("the history page", () -> visible(activity, DRAWER_MENU_CMD.HISTORY), 5);
        assertEquals(activity.getString(R.string.history_title), activity.getTitle().toString());

        while (shadowOf(app).getNextStartedActivity() != null) ;
        // A message with only a u link opens that link with ACTION_VIEW and leaves the history
        // page showing.
        Notifications.tap(app, "{\"title\":\"News\",\"alert\":\"Read more\",\"custom\":\"{\\\"i\\\":\\\"2\\\",\\\"u\\\":\\\"http://127.0.0.1:9/news\\\"}\"}");
        MainScreen.idle(500);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:9/news", browser.getDataString());
        assertTrue(visible(activity, DRAWER_MENU_CMD.HISTORY));
    }

    @Test
    public void registeredChannelsReplaceTheTagsWhileNewsAndSalesFollowTheSwitches() throws Exception {
        MainScreen.startBehindGate(); // nothing is registered while the app is in the background
        // Sales is off, so the subscribe_sales entry in the list below is ignored.
        PromtPush.setSalesChannel(app, false);
        // Each channel id becomes a tag: as the expected keys show, the translator channel for en
        // gives installed_en_main, and the purchase channel for en-ru gives in-app_en-ru.
        PromtPush.registersChannels(app, new String[]{
                PromtPush.getChannelId("en", PromtPush.ComponentType.Translator, true),
                PromtPush.getChannelId("en-ru", PromtPush.ComponentType.Purchage, false),
                "subscribe_sales"});
        // the sales entry of the list does not count: the switch (off) decides
        MainScreen.waitFor("the first tags", () -> sameKeys(tags(), "subscribe_news", "installed_en_main", "in-app_en-ru"), 5);

        // A second registration replaces the first: the earlier channel tags go, news stays, and
        // the phrasebook channel for de gives installed_de_pb.
        PromtPush.registersChannels(app, new String[]{PromtPush.getChannelId("de", PromtPush.ComponentType.PhraseBook, true)});
        MainScreen.waitFor("the stale tags dropped", () -> sameKeys(tags(), "subscribe_news", "installed_de_pb"), 5);
    }

    @Test
    public void messagesParseIntoActionsThatNameTheAppsScreens() throws Exception {
        // Each pair maps a page value to the drawer command it must resolve to; an unknown page
        // resolves to SPACE.
        String[][] pages = {{"translation", "TRANSLATOR"}, {"phrasebook", "PHRASEBOOK"}, {"history", "HISTORY"},
                {"download", "PURCHASE"}, {"settings", "SETTINGS"}, {"help", "HELP_FEEDBACK"},
                {"dialogue", "DIALOG"}, {"about", "ABOUT"}, {"nowhere", "SPACE"}};
        for (String[] page : pages) {
            // an "a" action wins over a "u" link
            JSONObject message = PromtPush.parseMessage(app, message("{\"a\":{\"page\":\"" + page[0] + "\"},\"u\":\"http://127.0.0.1:9/\"}"));
            // parseMessage keeps the title and puts the alert under text.
            assertEquals("Title", message.getString("title"));
            assertEquals("Text", message.getString("text"));
            String action = message.getJSONObject("action").toString();
            // A page action has the id screen, and its URL is the page name, which findCommand
            // resolves.
            assertEquals("screen", PromtPush.getActionId(action));
            assertEquals(page[1], DRAWER_MENU_CMD.findCommand(PromtPush.getActionUrl(action)).name());
        }

        // A market action carries the package name as its value.
        JSONObject market = PromtPush.parseMessage(app, message("{\"a\":{\"market\":\"com.example.app\"}}")).getJSONObject("action");
        assertEquals("market", market.getString("type"));
        assertEquals("com.example.app", market.getString("value"));
        JSONObject url = PromtPush.parseMessage(app, message("{\"u\":\"http://127.0.0.1:9/\"}")).getJSONObject("action");
        assertEquals("url", url.getString("type"));
        // A link action gets OK as its text.
        assertEquals("OK", url.getString("text"));
        // A payload without custom has no action key.
        assertFalse(PromtPush.parseMessage(app, "{\"alert\":\"plain\"}").has("action"));

        // Invalid JSON gives null, whether in the whole payload or in the custom field; the action
        // readers give an empty string for input with no action or invalid JSON.
        assertNull(PromtPush.parseMessage(app, "not json"));
        assertNull(PromtPush.parseMessage(app, message("not json")));
        assertEquals("", PromtPush.getActionId("{}"));
        assertEquals("", PromtPush.getActionUrl("not json"));
    }

    private static String message(String custom) throws Exception {
        // The custom payload is stored as a string value beside a fixed title and alert, as a
        // pushed message carries it.
        return new JSONObject().put("title", "Title").put("alert", "Text").put("custom", custom).toString();
    }

    private static JSONObject tags() {
        try {
            // An InterruptedException from the tag query is turned into an AssertionError, so this
            // helper can be called inside the waitFor lambdas.
            return Notifications.tags();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean sameKeys(JSONObject tags, String... keys) {
        // True only when the tag count equals the key count and each key has the value "1"; equal
        // counts with every key present rule out extra tags.
        if (tags.length() != keys.length)
            return false;
        for (String key : keys)
            if (!"1".equals(tags.optString(key)))
                return false;
        return true;
    }

    private static boolean visible(TRRUActivity activity, DRAWER_MENU_CMD cmd) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(cmd.toString());
        // The page counts only when a fragment tagged with the command's name exists and is
        // visible.
        return page != null && page.isVisible();
    }
}
