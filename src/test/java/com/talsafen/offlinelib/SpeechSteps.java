package com.talsafen.offlinelib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * For the tests: the device's side of speech input. The device has a recogniser and grants the
 * microphone; binding SpeechRecognizerService reaches the app's own service, whose recogniser is
 * Android's (its shadow) and hears what the test says.
 */
public final class SpeechSteps {

    public static final int DONE = DialogInterface.BUTTON_POSITIVE;
    public static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;

    private SpeechSteps() {
    }

    /** A recogniser activity on the device (what PMTUtils.isRecognizeFeatureExist looks for). */
    public static void deviceHasRecogniser() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "android.speech.device";
        info.activityInfo.name = "Recogniser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
    }

    /** Grants the microphone and lets binding SpeechRecognizerService reach a created instance. */
    public static SpeechRecognizerService micAndService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechRecognizerService svc = Robolectric.buildService(SpeechRecognizerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SpeechRecognizerService.class),
                new ComponentName(app, SpeechRecognizerService.class), svc.onBind(null));
        return svc;
    }

    /** The recogniser gets ready and hears a phrase: a whole one (isFinal) or a partial one. */
    public static void hear(String phrase, boolean isFinal) {
        ShadowSpeechRecognizer recogniser = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recogniser.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        if (isFinal)
            recogniser.triggerOnResults(results);
        else
            recogniser.triggerOnPartialResults(results);
    }

    /** The open speech dialog (the screens show it under the tag "Speech"). */
    public static SpeechDialog dialog(FragmentManager fm) {
        return (SpeechDialog) fm.findFragmentByTag("Speech");
    }

    public static void press(SpeechDialog dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }
}
