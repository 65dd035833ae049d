/*
 * Checks the clipboard popup on the translator page when the auto-paste mode is "4". Setup starts
 * the local server, stores English-to-Russian with that mode, opens the main screen, waits for the
 * target-direction spinner to fill and then puts "Good morning" on the system clipboard. Each test
 * gains window focus by hand and then looks for the popup by R.id.labelInfo in the window's decor
 * view. One test taps the popup and expects the clip pasted and translated. The other leaves the
 * page and comes back, and expects the popup gone and the same clip not offered again.
 */
package com.talsafen.offlinelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.R;
import com.talsafen.pmtappfree.TRRUActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J17, paste popup: with auto-paste mode 4 the translator page offers what was copied elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class PopupMsgTest {

    private Application app;
    private TRRUActivity activity;
    private TranslatorFragment page;

    @Before
    public void translatorPageWithTextCopiedInAnotherApp() throws Exception {
        localserver.TestServer.start();
        app = RuntimeEnvironment.getApplication();
        MainScreen.englishToRussian()
                .putString("PREF_AUTO_PASTE_CLIPBOARD2", "4").commit();
        activity = MainScreen.startBehindGate();
        page = (TranslatorFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        // Directions arrive from the server asynchronously, so the clipboard is only set once the
        // output spinner has items.
        MainScreen.waitFor("the directions", () -> page.getOutDirCtrl().getCount() > 0, 30);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("user", "Good morning"));
    }

    @Test
    public void tappingThePopupPastesAndTranslatesTheClipboard() {
        // Focus is delivered by calling the callback directly, and the popup is expected only
        // after it.
        activity.onWindowFocusChanged(true);
        MainScreen.idle(100);
        TextView popup = activity.getWindow().getDecorView().findViewById(R.id.labelInfo);
        // The expected label is the string resource passed through Html.fromHtml and flattened to
        // plain text, because the popup shows the formatted version.
        assertEquals(Html.fromHtml(app.getString(R.string.clipboard_text_request2)).toString(), popup.getText().toString());

        popup.performClick();
        // A null lookup means the popup view was removed from the window, not merely hidden.
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.labelInfo));
        assertEquals("Good morning", ((EditText) page.getView().findViewById(R.id.edText)).getText().toString());
        WebView result = page.getView().findViewById(R.id.resWebView);
        // The shadow records the last loadDataWithBaseURL call, so a non-null value means the
        // result page has been loaded.
        MainScreen.waitFor("the translation", () -> shadowOf(result).getLastLoadDataWithBaseURL() != null, 30);
        assertTrue(shadowOf(result).getLastLoadDataWithBaseURL().data.contains("Хороший утро"));
    }

    @Test
    public void leavingThePageClosesThePopupAndEachClipIsOfferedOnce() {
        activity.onWindowFocusChanged(true);
        MainScreen.idle(100);
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.labelInfo) != null);

        // Switching to history must take the popup down together with the page.
        activity.onDrawerMenuItemClick(DRAWER_MENU_CMD.HISTORY, null);
        MainScreen.idle(100);
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.labelInfo));
        activity.onDrawerMenuItemClick(DRAWER_MENU_CMD.TRANSLATOR, null);
        // After coming back and regaining focus with the same clip still on the clipboard, the
        // popup must not reappear and the input must stay empty.
        activity.onWindowFocusChanged(true);
        MainScreen.idle(100);
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.labelInfo));
        assertEquals("", ((EditText) page.getView().findViewById(R.id.edText)).getText().toString());
    }
}
