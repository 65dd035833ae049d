/*
 * Robolectric tests that start screens directly rather than through a launch intent. The older
 * PMTProjActivity is built and driven through a full translation, and the history it writes is
 * checked. Each of the other versions' main activities is started through startsWithoutCrashing on
 * the application class named by its test's @Config. startsWithoutCrashing only checks that the
 * activity survives one second of its looper and has a window.
 */
package com.talsafen.pmtappfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J23: the older screen and the other versions' main screens, compiled but not registered, started directly. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {

    @Test
    public void theOlderScreenTranslatesASentence() throws Exception {
        // The test server has to be running before the screen loads its directions.
        localserver.TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PMTProjActivity screen = Robolectric.buildActivity(PMTProjActivity.class).setup().get();
        Spinner in = screen.findViewById(R.id.spinnerInDir);
        // Both the spinner entries and the connector must be present before text is entered.
        MainScreen.waitFor("the directions", () -> in.getCount() > 0 && screen.getConnector() != null, 30);
        // Another 500 ms of looper clock lets work posted after the directions load run before
        // typing.
        MainScreen.idle(500);

        EditText text = screen.findViewById(R.id.edText);
        text.setText("hello thanks");
        // The Enter key starts the translation; no button is clicked.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The result view is the first child of resultFrame and is looked up before anything has
        // loaded into it.
        WebView result = (WebView) ((ViewGroup) screen.findViewById(R.id.resultFrame)).getChildAt(0);
        // The wait needs "danke" and not just any load, so an earlier, unrelated load into the
        // view does not end it.
        MainScreen.waitFor("the translation", () -> shadowOf(result).getLastLoadDataWithBaseURL() != null
                && shadowOf(result).getLastLoadDataWithBaseURL().data.contains("danke"), 30);
        String html = shadowOf(result).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("hallo"));
        HistoryElement last = null;
        // History comes oldest first, so the loop keeps the newest entry, whose key must be the
        // source sentence.
        for (HistoryElement element : History.get().open(app)) // oldest first
            last = element;
        assertNotNull(last);
        assertEquals("hello thanks", last.key);
        // This screen keeps its bottom menu hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.bottomMenu).getVisibility());
    }

    /** Started as TRRUActivity is, with its theme (the other versions' manifests aren't in this build). */
    private static void startsWithoutCrashing(Class<? extends Activity> main) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main);
        // The theme is set on the activity before setup runs its onCreate.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        Activity activity = controller.setup().get();
        // One second of looper clock lets posted start-up work run; the activity must still be
        // alive afterwards.
        MainScreen.idle(1000);
        assertFalse(activity.isDestroyed());
        assertNotNull(activity.getWindow().getDecorView());
    }

    @Test
    @Config(application = TRRUApplication.class)
    public void theTranslateRuVersionStartsOnItsApplication() {
        startsWithoutCrashing(TRRUActivity.class);
    }

    @Test
    @Config(application = FIFAApplication.class)
    public void theFifaVersionStartsOnItsApplication() {
        startsWithoutCrashing(FIFAActivity.class);
    }

    @Test
    @Config(application = TRRUApplication.class)
    public void theHuaweiVersionStartsOnItsApplication() {
        // The Huawei activity runs on the same TRRUApplication as the Translate.Ru version.
        startsWithoutCrashing(HwTRRUActivity.class);
    }
}
