/*
 * Tests the home-screen widget provider PMTActivityAppWidget through Robolectric's
 * AppWidgetManager shadow. Before each test the test server is started and an English-to-Russian
 * direction is committed. The first test registers a speech recognizer, then follows both buttons.
 * The text button must start TRRUActivity. The voice button's click broadcast, handed to the
 * provider by hand, must start speech recognition in English with a results PendingIntent. Sending
 * recognised text through that PendingIntent starts TRRUActivity, which, once tutorial and licence
 * are marked done, places the text in the translator field. Without a recognizer, the speak button
 * must be invisible.
 */
package com.talsafen.promtservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J19: the home-screen widget's text and voice buttons. */
@RunWith(RobolectricTestRunner.class)
public class PMTActivityAppWidgetTest {

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void englishToRussian() throws Exception {
        localserver.TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // The direction is committed before any widget is created, and the voice test expects its
        // source language "en".
        MainScreen.englishToRussian().commit();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void textButtonOpensTheTranslatorAndVoiceButtonBringsTheSpokenText() {
        // Makes an activity resolve ACTION_RECOGNIZE_SPEECH; without this registration the second
        // test expects the speak button hidden.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                ShadowResolveInfo.newResolveInfo("Voice", "com.example.voice", "com.example.voice.Recognizer"));
        int id = widgets.createWidget(PMTActivityAppWidget.class, R.layout.widget_pmt_main);
        View widget = widgets.getViewFor(id);

        widget.findViewById(R.id.ibTextWidget).performClick();
        Intent text = shadowOf(app).getNextStartedActivity();
        // Resolving the started intent names the activity that would handle it, whether the intent
        // is explicit or implicit.
        ResolveInfo screen = app.getPackageManager().resolveActivity(text, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(TRRUActivity.class.getName(), screen.activityInfo.name);

        widget.findViewById(R.id.ibSpeakWidget).performClick();
        // the system delivers the click, an explicit broadcast, to the widget's provider
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last recorded broadcast is the one this click sent.
        Intent click = sent.get(sent.size() - 1);
        assertEquals(PMTActivityAppWidget.class.getName(), click.getComponent().getClassName());
        // The shadow only records the broadcast, so the test passes it to the widget's provider
        // itself, and only then is the recognizer started.
        widgets.getAppWidgetProviderFor(id).onReceive(app, click);
        Intent voice = shadowOf(app).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        assertEquals("en", voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        PendingIntent results = voice.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        assertNotNull(results);

        // the recognizer hands what it heard back through the pending intent
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("Good morning")));
        try {
            // The recognised text goes in as the fill-in intent; CanceledException becomes an
            // AssertionError because the test method declares no exceptions.
            results.send(app, 0, heard);
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(TRRUActivity.class.getName(),
                app.getPackageManager().resolveActivity(answer, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // Pins the component so the activity is built from an explicit intent that still carries
        // the results extra.
        answer.setClassName(app, TRRUActivity.class.getName());

        TutorialActivity.setTutorialShown(app);
        // The preference file name and key are literals that must match what the app reads, or the
        // activity stops at its gate.
        app.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_LICENSE", true).commit();
        ActivityController<TRRUActivity> main = Robolectric.buildActivity(TRRUActivity.class, answer).create();
        // The licence is allowed between create and start, so the later lifecycle steps run as for
        // a licensed user.
        main.get().licenseAllow(null);
        main.start().postCreate(null).resume().visible();
        TranslatorFragment page = (TranslatorFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        assertEquals("Good morning", ((EditText) page.getView().findViewById(R.id.edText)).getText().toString());
    }

    @Test
    public void withoutSpeechRecognitionTheVoiceButtonIsHidden() {
        View widget = widgets.getViewFor(widgets.createWidget(PMTActivityAppWidget.class, R.layout.widget_pmt_main));
        // INVISIBLE rather than GONE, so the button keeps its place in the layout.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.ibSpeakWidget).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.ibTextWidget).getVisibility());
    }
}
