/*
 * Exercises voice input from the translator page's mic inside Robolectric. Setup registers a
 * recogniser activity, grants the microphone and routes binding of SpeechRecognizerService to one
 * created instance. Because of that, the tests can read that instance's mIsListening and mStopped
 * flags directly. openMic taps the mic and fetches the dialog by its tag. SpeechSteps.hear feeds
 * results to the latest shadow recogniser, and SpeechSteps.press clicks the dialog's positive or
 * negative button. The tests cover a single phrase, a final phrase followed by a partial one, and
 * network errors both online and offline.
 */
package com.talsafen.offlinelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * J10: speech input from the translator page's mic: SpeechDialog bound to SpeechRecognizerService,
 * whose recogniser is the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TRRUActivity activity;
    private TranslatorFragment page;
    private SpeechRecognizerService service;

    @Before
    public void openTranslatorPage() throws Exception {
        localserver.TestServer.start();
        SpeechSteps.deviceHasRecogniser();
        // The returned instance is the same object the dialog reaches when it binds, which is what
        // lets the assertions inspect its fields.
        service = SpeechSteps.micAndService();
        activity = MainScreen.startBehindGate();
        page = (TranslatorFragment) activity.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        MainScreen.waitFor("directions from the service", () -> page.getInDirCtrl().getCount() > 0, 30);
    }

    @Test
    public void phraseRecognisedFromTheMicLandsInTheInput() {
        SpeechDialog speech = openMic();
        // The title names the source language, and English is the selected source in this setup.
        assertEquals("English", text(speech, R.id.title));
        assertEquals(activity.getString(R.string.speech_speak), text(speech, R.id.speak));

        // With isFinal true, hear sends onReadyForSpeech and then onResults, which ends the
        // phrase.
        SpeechSteps.hear("good morning", true);
        MainScreen.idle(100);
        assertEquals("good morning", text(speech, R.id.text));
        SpeechSteps.press(speech, SpeechSteps.DONE);
        // Closing happens asynchronously; isAdded turning false means the dialog fragment has been
        // removed.
        MainScreen.waitFor("the speech dialog to close", () -> !speech.isAdded(), 10);
        assertEquals("good morning", input().getText().toString());
    }

    @Test
    public void listeningGoesOnBetweenPhrasesAndDoneSendsThemWithThePendingOne() {
        SpeechDialog speech = openMic();
        SpeechSteps.hear("good morning", true);
        MainScreen.idle(100);
        // after a phrase the service listens again for the next one
        assertTrue(service.mIsListening);
        // A partial result is shown after the finished text with a space between them, which gives
        // "good morning every".
        SpeechSteps.hear("every", false);
        MainScreen.idle(100);
        assertEquals("good morning every", text(speech, R.id.text));

        SpeechSteps.press(speech, SpeechSteps.DONE);
        MainScreen.waitFor("the speech dialog to close", () -> !speech.isAdded(), 10);
        assertEquals("good morning every", input().getText().toString());
        // stopped: no more listening, the service is released
        assertTrue(service.mStopped && !service.mIsListening);
        // Exactly one connection is unbound and SpeechRecognizerService is the next stopped
        // service, so Done releases the service as well as closing the dialog.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(SpeechRecognizerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkAnErrorOffersRepeatAndCancelSendsNothing() {
        SpeechDialog speech = openMic();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network info is kept here so that connectivity can be restored after it is
        // set to null below.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // online, an error only restarts listening
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        MainScreen.idle(100);
        assertTrue(service.mIsListening);
        assertEquals(View.GONE, speech.getDialog().findViewById(R.id.layoutNoConnection).getVisibility());

        // With no active network, the same error code now shows the no-connection layout instead
        // of restarting listening.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        MainScreen.idle(100);
        assertEquals(View.VISIBLE, speech.getDialog().findViewById(R.id.layoutNoConnection).getVisibility());
        assertEquals(activity.getString(R.string.no_internet_msg), text(speech, R.id.not_found));
        // The offline error also unbinds the service, giving one unbound connection so far.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // repeat does nothing while offline; back online it binds the recogniser again
        View repeat = speech.getDialog().findViewById(R.id.btn_repeat);
        repeat.performClick();
        MainScreen.idle(100);
        assertEquals(View.VISIBLE, speech.getDialog().findViewById(R.id.layoutNoConnection).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The bound-connection count taken before the second tap shows that repeat binds exactly
        // once more.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        repeat.performClick();
        MainScreen.idle(100);
        assertEquals(View.GONE, speech.getDialog().findViewById(R.id.layoutNoConnection).getVisibility());
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());

        SpeechSteps.hear("hello", true);
        // Cancel after a final phrase must close the dialog without putting that phrase into the
        // input.
        SpeechSteps.press(speech, SpeechSteps.CANCEL);
        MainScreen.idle(500);
        assertFalse(speech.isAdded());
        assertEquals("", input().getText().toString());
    }

    /**
     * Taps the visible mic and returns the dialog found under the tag "Speech"; a null there means
     * the tap opened no dialog.
     */
    private SpeechDialog openMic() {
        View mic = page.getView().findViewById(R.id.ibMic);
        assertEquals(View.VISIBLE, mic.getVisibility());
        mic.performClick();
        MainScreen.idle(200);
        SpeechDialog speech = SpeechSteps.dialog(activity.getSupportFragmentManager());
        assertNotNull(speech);
        return speech;
    }

    private EditText input() {
        return page.getView().findViewById(R.id.edText);
    }

    /**
     * Reads from the dialog's own window, because the dialog's views are not part of the
     * activity's hierarchy.
     */
    private static String text(SpeechDialog speech, int id) {
        return ((TextView) speech.getDialog().findViewById(id)).getText().toString();
    }
}
