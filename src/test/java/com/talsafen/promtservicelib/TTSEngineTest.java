/*
 * Drives TTSEngine through one spoken text and one refused request, using Robolectric's
 * TextToSpeech shadow. A dynamic proxy plays the screen callback: it hands out the activity, and
 * it builds a DefaultTTS from the two arguments TTSEngine passes to getTTS. The shadow's init
 * listener is then called by hand with SUCCESS before anything is spoken. The engine is driven
 * only through static calls, so tearDown calls destroy after each test.
 */
package com.talsafen.promtservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.talsafen.tts.DefaultTTS;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * J11: TTSEngine on the engine the screens give it (PMTProjActivityBase.getTTs: DefaultTTS over
 * Android's TextToSpeech); the device has a Russian voice only.
 */
@RunWith(RobolectricTestRunner.class)
public class TTSEngineTest {

    @After
    public void tearDown() {
        TTSEngine.destroy();
    }

    @Test
    public void speaksInTheLanguageAskedAndReportsTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only getActivity and getTTS get an answer; every other callback method gets null, which
        // would throw if such a method had a primitive return type. getTTS is expected to receive
        // the activity and the init listener, in that order.
        IPromtActivityHelperCallback cb = (IPromtActivityHelperCallback) Proxy.newProxyInstance(
                IPromtActivityHelperCallback.class.getClassLoader(), new Class<?>[] {IPromtActivityHelperCallback.class},
                (p, m, a) -> m.getName().equals("getActivity") ? activity
                        : m.getName().equals("getTTS") ? new DefaultTTS((Activity) a[0], (TextToSpeech.OnInitListener) a[1]) : null);
        // Only Russian is registered as available, so the later German request finds no voice.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        TTSEngine.init(cb);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // After start-up completes, the assertion checks both the init flag and that the Russian
        // voice is found by its Slid id.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(TTSEngine.isInitComplete() && TTSEngine.isLangAvailable(Slid.Russian.Id()));

        List<Object> done = new ArrayList<>();
        // The handler on the main looper collects each message's obj; the utterance id u1 must
        // come back as that obj once speaking ends.
        TTSEngine.speakText(activity, "привет", "ru", "u1", new Handler(Looper.getMainLooper(), msg -> done.add(msg.obj)));
        // Drains the main looper so the end-of-speech message arrives before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("привет", tts.getLastSpokenText());
        assertEquals("ru", tts.getCurrentLanguage().getLanguage());
        assertEquals(Collections.singletonList("u1"), done);

        // no German voice: a message, nothing spoken
        TTSEngine.speakText(activity, "hallo", "de", null, null);
        // The refusal is shown as a toast, and the spoken list still holds only the Russian text.
        assertEquals(activity.getString(R.string.tts_err_lang_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("привет"), tts.getSpokenTextList());
    }
}
