/*
 * Robolectric tests of ONETextActivity, the small window the system opens for text-selection
 * processing. Before each test, the local test server is started and the language pair is set to
 * English to Russian. openWith builds the intent as the system does, checks that this activity is
 * its only handler and starts it. waitForResult and lastHtml read what the window's WebView last
 * loaded. The first test also runs the main screen, checks Copy and the hand-off back to it; the
 * second picks German from the target-language popup.
 */
package com.talsafen.pmtappfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.offlinelib.tutorial.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J18: text selected in another app, translated in the small window. */
@RunWith(RobolectricTestRunner.class)
public class ONETextActivityTest {

    private Application app;

    @Before
    public void englishToRussian() throws Exception {
        // Only started here; unlike ONEConnectorTest, this class does not keep the server's URL.
        localserver.TestServer.start();
        app = RuntimeEnvironment.getApplication();
        MainScreen.englishToRussian().commit();
    }

    @Test
    public void selectedTextIsTranslatedCopiedAndOpenedInTheApp() {
        // the user has the app open in the background
        TutorialActivity.setTutorialShown(app);
        app.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_LICENSE", true).commit();
        // This is the same set-up as MainScreen.startBehindGate, done by hand to keep the
        // controller, which is needed to pause and stop the main screen here and later to deliver
        // the window's intent.
        ActivityController<TRRUActivity> main = MainScreen.launch().create();
        main.get().licenseAllow(null);
        main.start().postCreate(null).resume().visible();
        TranslatorFragment page = (TranslatorFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        // Waiting for the directions before stopping means the page is ready when it later
        // receives the text.
        MainScreen.waitFor("the directions", () -> page.getOutDirCtrl().getCount() > 0, 30);
        main.pause().stop();

        ONETextActivity window = openWith("Hello world");
        WebView result = window.findViewById(R.id.resWebView);
        waitForResult(result);
        assertTrue(lastHtml(result), lastHtml(result).contains("Привет мир"));
        // The progress view is hidden once the result has loaded.
        assertEquals(View.GONE, window.findViewById(R.id.progress).getVisibility());

        window.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's text is trimmed, so only the translated words are compared.
        assertEquals("Привет мир", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
        assertEquals(app.getString(R.string.text_activity_copied), ShadowToast.getTextOfLatestToast());

        // Run finishes the window and starts TRRUActivity with the selected text.
        window.findViewById(R.id.btnRun).performClick();
        assertTrue(window.isFinishing());
        Intent open = shadowOf(window).getNextStartedActivity();
        assertEquals(TRRUActivity.class.getName(), open.getComponent().getClassName());

        // the main screen (single task) gets the text and translates it
        main.newIntent(open).restart().resume();
        assertEquals("Hello world", ((EditText) page.getView().findViewById(R.id.edText)).getText().toString());
        WebView pageResult = page.getView().findViewById(R.id.resWebView);
        waitForResult(pageResult);
        assertTrue(lastHtml(pageResult), lastHtml(pageResult).contains("Привет мир"));
    }

    @Test
    public void theLanguageMenuStoresTheChosenTargetAndTranslatesAgain() {
        ONETextActivity window = openWith("Hello world");
        WebView result = window.findViewById(R.id.resWebView);
        waitForResult(result);

        // the target-language link of the header calls this
        window.showLangMenu("en", "ru", false);
        MainScreen.idle(100);
        // Robolectric records the app's latest popup; it must exist and be showing.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        // Finds German by its displayed name: -1 remains if it is absent, failing the next
        // assertion, and if the name appears twice, the last index wins.
        int german = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals("German"))
                german = i;
        assertTrue("German is offered", german >= 0);
        list.performItemClick(null, german, list.getAdapter().getItemId(german));
        MainScreen.idle(100);

        // 4 is the same id that ONEConnectorTest uses as the German target.
        assertEquals(4, app.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE)
                .getInt("PREF_OUT_LANG", 0));
        // The window translates again in the same WebView; the text is lower-cased so
        // capitalisation does not matter.
        MainScreen.waitFor("the German translation", () -> lastHtml(result).toLowerCase().contains("hallo welt"), 30);
    }

    /** As the system does for the "Translate" entry of a text selection. */
    private ONETextActivity openWith(String selected) {
        // A text/plain process-text intent carrying the selection, as the system sends it.
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, selected);
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one activity must resolve the intent, and it must be ONETextActivity.
        assertEquals(1, handlers.size());
        assertEquals(ONETextActivity.class.getName(), handlers.get(0).activityInfo.name);
        // The intent is made explicit before building the activity from it.
        intent.setClassName(app, handlers.get(0).activityInfo.name);
        return Robolectric.buildActivity(ONETextActivity.class, intent).setup().get();
    }

    private static void waitForResult(WebView view) {
        MainScreen.waitFor("the translation", () -> shadowOf(view).getLastLoadDataWithBaseURL() != null, 30);
    }

    private static String lastHtml(WebView view) {
        // Returns "" before any load, so the wait conditions can call contains without a null
        // check.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }
}
