/*
 * Tests speech output on the translator page, reached behind the licence gate. Before each test
 * the test server is started, the activity is opened, its translator page is found by tag, and the
 * test waits until the direction list has entries. The TTS test makes German and English voices
 * available and initialises the last TextToSpeech by hand. It then checks that each speak button
 * says its own text in its own language. The Forvo test records every media source played and
 * calls the page's jsObj interface directly, checking the recording URLs and the error toast for
 * an empty word. TTSEngine.destroy runs after each test.
 */
package com.talsafen.promtservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.EditText;

import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * J11: speech output on the translator page: the speak buttons over TTSEngine (the device's
 * TextToSpeech, with German and English voices) and Forvo recordings through IForvoConnector
 * (the local server names the recording; the device's player plays it).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechOutputTest {

    private String server;
    private TRRUActivity activity;
    private TranslatorFragment page;

    @Before
    public void openTranslatorPage() throws Exception {
        // The server's base URL is kept to build the expected recording URLs.
        server = localserver.TestServer.start();
        activity = MainScreen.startBehindGate();
        page = (TranslatorFragment) activity.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        // A non-empty direction list means the service's directions have arrived, and translating
        // before that would have no direction.
        MainScreen.waitFor("directions from the service", () -> page.getInDirCtrl().getCount() > 0, 30);
    }

    @After
    public void tearDown() {
        TTSEngine.destroy();
    }

    @Test
    public void speakButtonsSayTheTextAndItsTranslationEachInItsLanguage() {
        // Voices are made available before the engine is initialised below.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // The engine is created asynchronously, so the test waits until an instance exists before
        // calling its listener.
        MainScreen.waitFor("the speech engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 30);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not call onInit by itself; reporting SUCCESS is what lets the speak
        // buttons speak.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        translate("hello and goodbye");
        page.getView().findViewById(com.talsafen.offlinelib.R.id.ibSpeakTrans).performClick();
        MainScreen.idle(100);
        // the text the page shares: the translation and a line break
        assertEquals("hallo und tschüss\n", tts.getLastSpokenText());
        // The translation side is German here, so the translation is spoken with a "de" language.
        assertEquals("de", tts.getCurrentLanguage().getLanguage());
        page.getView().findViewById(com.talsafen.offlinelib.R.id.ibSpeakSrc).performClick();
        MainScreen.idle(100);
        assertEquals("hello and goodbye", tts.getLastSpokenText());
        assertEquals("en", tts.getCurrentLanguage().getLanguage());
    }

    @Test
    public void theArticlesForvoFunctionPlaysTheRecordingTheServerNames() {
        List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
        // Called for each source a player prepares. It records the source and reports a 300 ms
        // duration with no preparation delay; the list is synchronized because the calls may come
        // from another thread.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        String html = translate("hello");
        // The result HTML must define speakForvo so that it forwards to jsObj.
        assertTrue(html, html.contains("function speakForvo(text, locale) { if(null != jsObj) {jsObj.speakForvo(text, locale);}}"));

        // the page calls jsObj.speakForvo(word, "0"), or "1" for a word of the translation side
        PromtJavaScript js = (PromtJavaScript) result().getJavascriptInterface("jsObj");
        js.speakForvo("hello", "0");
        Dialog loading = ShadowDialog.getLatestDialog();
        // A loading dialog shows while the recording is fetched, and it closing marks the end of
        // that playback.
        assertTrue(loading.isShowing());
        MainScreen.waitFor("the recording to play out", () -> !loading.isShowing(), 10);
        js.speakForvo("Hallo", "1");
        MainScreen.waitFor("the second recording", () -> played.size() == 2 && !ShadowDialog.getLatestDialog().isShowing(), 10);
        assertEquals(DataSource.toDataSource(server + "/forvo/en/hello.wav"), played.get(0));
        // URLs follow server/forvo/<language>/<word>.wav, and "Hallo" on the translation side is
        // expected lower-cased under de.
        assertEquals(DataSource.toDataSource(server + "/forvo/de/hallo.wav"), played.get(1));

        // no recording named: the loading note closes with an error message
        js.speakForvo("", "0");
        MainScreen.waitFor("the failed load", () -> !ShadowDialog.getLatestDialog().isShowing(), 10);
        assertEquals(activity.getString(com.talsafen.offlinelib.R.string.err_unknown), ShadowToast.getTextOfLatestToast());
        // Still two: the failed load played nothing.
        assertEquals(2, played.size());
    }

    /** Types the text, taps translate and waits for the result page. */
    private String translate(String text) {
        ((EditText) page.getView().findViewById(com.talsafen.offlinelib.R.id.edText)).setText(text);
        page.getView().findViewById(com.talsafen.offlinelib.R.id.fabTranslate).performClick();
        // The wait ends as soon as any load has been recorded, so it marks only the first
        // translation in a test.
        MainScreen.waitFor("the translation of " + text, () -> result().getLastLoadDataWithBaseURL() != null, 30);
        return result().getLastLoadDataWithBaseURL().data;
    }

    /**
     * Looks the WebView up anew on each call and wraps it in its shadow.
     */
    private ShadowWebView result() {
        return shadowOf((WebView) page.getView().findViewById(com.talsafen.offlinelib.R.id.resWebView));
    }
}
