/*
 * Drives online translation on the translator page against the local server. Setup opens the main
 * screen and waits until the input-direction spinner has items. Spinners are read through their
 * SpinnerData values. The translate helper types into the input, taps the translate button and
 * waits until getTargetHtm is non-empty. One test checks the offered directions and topics and two
 * translations. The other checks swapping, clearing, and that an empty input opens no dialog and
 * yields no result.
 */
package com.talsafen.offlinelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.promtservicelib.SpinnerData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** J2: typed text translated online on the translator page, with the page's controls. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorFragmentTest {

    private TRRUActivity activity;
    private TranslatorFragment page;

    @Before
    public void openTranslatorPage() throws Exception {
        localserver.TestServer.start();
        activity = MainScreen.startBehindGate();
        page = (TranslatorFragment) activity.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        MainScreen.waitFor("directions from the service", () -> page.getInDirCtrl().getCount() > 0, 30);
    }

    @Test
    public void typedSentenceAndWordAreTranslatedWithDirectionsAndTopicsFromTheService() {
        // English 1, Russian 2, German 4: the service's directions en-de, de-en, en-ru, ru-en
        assertEquals(set("1", "2", "4"), values(page.getInDirCtrl()));
        // English ("1") is the selected source, and the offered targets are only those reachable
        // from it, Russian and German, with German selected.
        assertEquals("1", selected(page.getInDirCtrl()));
        assertEquals(set("2", "4"), values(page.getOutDirCtrl()));
        assertEquals("4", selected(page.getOutDirCtrl()));
        assertEquals(set("General", "Travel"), values(page.getTplCtrl()));

        // A sentence gets plain translated text, and the same HTML must be what the WebView was
        // last loaded with.
        String html = translate("hello and goodbye");
        assertTrue(html, html.contains("hallo und tschüss"));
        WebView result = page.getView().findViewById(R.id.resWebView);
        assertEquals(html, shadowOf(result).getLastLoadDataWithBaseURL().data);

        html = translate("hello");
        // the dictionary article: the word, its part of speech, its translations
        assertTrue(html, html.contains("<b>hello</b>") && html.contains("<i>interjection</i>") && html.contains(">hallo<br>"));
    }

    @Test
    public void swapExchangesTheDirectionsClearEmptiesAndAnEmptyTextIsRefused() {
        page.getView().findViewById(R.id.imageSwap).performClick();
        MainScreen.idle(100);
        assertEquals("4", selected(page.getInDirCtrl()));
        assertEquals("1", selected(page.getOutDirCtrl()));
        // Swapping must also change the connector's active direction, not just the spinners: left
        // becomes 4 and right becomes 1.
        assertEquals(Integer.valueOf(4), page.getConnector().getActiveDirection().left);
        assertEquals(Integer.valueOf(1), page.getConnector().getActiveDirection().right);

        translate("hallo");
        page.getView().findViewById(R.id.ibCleareText).performClick();
        MainScreen.idle(100);
        assertEquals("", ((EditText) page.getView().findViewById(R.id.edText)).getText().toString());
        // Clearing empties both the input and the stored result, and it also hides the result
        // header.
        assertEquals("", page.getTargetHtm());
        assertEquals(View.GONE, page.getView().findViewById(R.id.layoutResHeader).getVisibility());

        // Because the latest dialog is still the same object afterwards, tapping translate with an
        // empty input opened no new dialog and produced no result.
        Dialog before = ShadowDialog.getLatestDialog();
        page.getView().findViewById(R.id.fabTranslate).performClick();
        MainScreen.idle(1000);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("", page.getTargetHtm());
    }

    /** Types the text, taps translate and waits for the result page. */
    private String translate(String text) {
        ((EditText) page.getView().findViewById(R.id.edText)).setText(text);
        page.getView().findViewById(R.id.fabTranslate).performClick();
        // Translation runs asynchronously, and a non-empty target HTML is the sign that it has
        // finished.
        MainScreen.waitFor("the translation of " + text, () -> !page.getTargetHtm().isEmpty(), 30);
        return page.getTargetHtm();
    }

    private static String selected(Spinner spinner) {
        return ((SpinnerData) spinner.getSelectedItem()).value;
    }

    private static Set<String> values(Spinner spinner) {
        Set<String> values = new HashSet<>();
        for (int i = 0; i < spinner.getCount(); i++)
            values.add(((SpinnerData) spinner.getItemAtPosition(i)).value);
        return values;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
