/*
 * Robolectric tests that drive the first-run tutorial the way the main screen opens it. Each test
 * gets the tutorial through startedByTheMainScreen, which launches the launcher activity, picks
 * the tutorial's for-result intent out of everything that activity started, and builds
 * TutorialActivityONE from that intent. Pages are read back through shown, which looks in
 * whichever of the two content frames is visible, and the licence flag is read from the app's
 * shared preferences. MainScreen.idle runs the main looper after each click so that posted page
 * changes and toasts take effect before the next check.
 */
package com.talsafen.offlinelib.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.offlinelib.PMTPreferencesTest;
import com.talsafen.offlinelib.R;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.PMTOfflinePreferencesONE;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.pmtappfree.tutorial.TutorialActivityONE;
import com.talsafen.pmtappfree.tutorial.TutorialStep_7ONE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J15: the first-run tutorial with its licence agreement; its last page opens the offline settings. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void onFirstStartItWalksItsPagesPastTheAgreementAndIsNotShownAgain() {
        Application app = RuntimeEnvironment.getApplication();
        TutorialActivity tutorial = startedByTheMainScreen();
        TextView step = tutorial.findViewById(R.id.txtStep);
        View next = tutorial.findViewById(R.id.btnNext);
        // The counter is 1-based over eight pages, so the agreement reads "1 / 8", and Prev is
        // hidden on it.
        assertEquals("1 / 8", step.getText().toString());
        assertEquals(View.GONE, tutorial.findViewById(R.id.btnPrev).getVisibility());

        // Next stays on the agreement until it is ticked
        next.performClick();
        // Idling lets the refusal toast and any posted page change run before the test checks that
        // the counter did not move.
        MainScreen.idle(100);
        assertEquals(app.getString(R.string.pref_accept_license_refused), ShadowToast.getTextOfLatestToast());
        assertEquals("1 / 8", step.getText().toString());
        ((CheckBox) tutorial.findViewById(R.id.cbAcceptLicense)).performClick();
        // Ticking the box writes PREF_LICENSE at once, before any Next click; the second test
        // clears this same key to bring the agreement back.
        assertTrue(prefs(app).getBoolean("PREF_LICENSE", false));

        // The loop records the fragment class on each page, starting with the agreement, and
        // clicks Next until Next is no longer visible. The assertions that follow expect that to
        // happen on page 8.
        List<Class<?>> pages = new ArrayList<>();
        pages.add(shown(tutorial).getClass());
        while (next.getVisibility() == View.VISIBLE) {
            next.performClick();
            MainScreen.idle(100);
            pages.add(shown(tutorial).getClass());
        }
        // Eight classes, matching the "n / 8" counter: the agreement, six shared steps, and this
        // version's TutorialStep_7ONE as the last page.
        assertEquals(Arrays.asList(TutorialStep_license.class, TutorialStep_1.class, TutorialStep_2.class, TutorialStep_3.class,
                TutorialStep_4.class, TutorialStep_5.class, TutorialStep_6.class, TutorialStep_7ONE.class), pages);
        assertEquals("8 / 8", step.getText().toString());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.btnPrev).getVisibility());

        // the last page opens this version's offline settings: OCR languages and the data location
        shown(tutorial).getView().findViewById(R.id.btnOfflinePreferences).performClick();
        // The button starts the settings without asking for a result; getNextStartedActivity takes
        // that intent off the shadow's queue.
        Intent offline = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(PMTOfflinePreferencesONE.class.getName(), offline.getComponent().getClassName());
        // The settings are built from the very intent the tutorial sent, so any extras it carries
        // reach them as in the app.
        PMTOfflinePreferencesONE settings = Robolectric.buildActivity(PMTOfflinePreferencesONE.class, offline).setup().get();
        MainScreen.idle(100);
        // With no location chosen yet, the data-location summary shows the internal-storage
        // string.
        assertEquals(app.getString(R.string.copy_data_internal), settings.findPreference("PREF_DATA_LOCATION").getSummary().toString());
        PMTPreferencesTest.tap(settings, "PREF_OCR");
        // The OCR entry must open OcrDataActivity for a result, not a plain start.
        ShadowActivity.IntentForResult ocr = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(OcrDataActivity.class.getName(), ocr.intent.getComponent().getClassName());
        // The settings are finished so that only the tutorial remains for the Close step.
        settings.finish();

        tutorial.findViewById(R.id.btnClose).performClick();
        assertTrue(tutorial.isFinishing());
        // Close marks the tutorial as shown, so a freshly created main screen starts no tutorial
        // and tutorialStartedBy returns null.
        assertFalse(TutorialActivity.isNeedTutorial(app));
        assertNull(tutorialStartedBy(MainScreen.launch().create().get()));
    }

    @Test
    public void reopenedItResumesOnItsPageAndBackEndsItOnlyAfterTheAgreementAndAConfirmation() {
        Application app = RuntimeEnvironment.getApplication();
        TutorialActivity tutorial = startedByTheMainScreen();
        // back on the agreement is ignored (the latest dialog stays the main screen's licence answer)
        Dialog before = ShadowDialog.getLatestDialog();
        tutorial.onBackPressed();
        MainScreen.idle(100);
        assertFalse(tutorial.isFinishing());
        assertSame(before, ShadowDialog.getLatestDialog());

        ((CheckBox) tutorial.findViewById(R.id.cbAcceptLicense)).performClick();
        // After ticking, two Next clicks leave the tutorial on its third page (TutorialStep_2); it
        // is then finished without Close, so it is still needed.
        tutorial.findViewById(R.id.btnNext).performClick();
        MainScreen.idle(100);
        tutorial.findViewById(R.id.btnNext).performClick();
        MainScreen.idle(100);
        tutorial.finish();

        // Built with no intent, as a plain launch, the tutorial must still open on the page it was
        // left on.
        TutorialActivity reopened = Robolectric.buildActivity(TutorialActivityONE.class).setup().get();
        MainScreen.idle(100);
        assertEquals("3 / 8", ((TextView) reopened.findViewById(R.id.txtStep)).getText().toString());
        assertTrue(shown(reopened) instanceof TutorialStep_2);
        // Prev steps back exactly one page, from TutorialStep_2 to TutorialStep_1.
        reopened.findViewById(R.id.btnPrev).performClick();
        MainScreen.idle(100);
        assertTrue(shown(reopened) instanceof TutorialStep_1);

        // Past the agreement, Back asks for confirmation. The negative button keeps the tutorial
        // open; the positive one finishes it and, like Close, clears the need for the tutorial.
        reopened.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreen.idle(100);
        assertFalse(reopened.isFinishing());
        reopened.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle(100);
        assertTrue(reopened.isFinishing());
        assertFalse(TutorialActivity.isNeedTutorial(app));

        // an agreement withdrawn later brings the tutorial back from its first page
        prefs(app).edit().putBoolean("PREF_LICENSE", false).commit();
        TutorialActivity back = startedByTheMainScreen();
        assertTrue(shown(back) instanceof TutorialStep_license);
    }

    /** The main screen, started as users start it, opens the tutorial for a result. */
    private static TutorialActivity startedByTheMainScreen() {
        ShadowActivity.IntentForResult started = tutorialStartedBy(MainScreen.launch().create().get());
        // The tutorial must be requested with TUTORIAL_CHECK_PERMISSION as its request code.
        assertEquals(TutorialActivity.TUTORIAL_CHECK_PERMISSION, started.requestCode);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivityONE.class, started.intent).setup().get();
        MainScreen.idle(100);
        return tutorial;
    }

    /** The tutorial among the screens started so far (the main screen also asks for permissions), or null. */
    private static ShadowActivity.IntentForResult tutorialStartedBy(TRRUActivity main) {
        // Drains the shadow's queue of for-result starts, skipping intents without a component or
        // for other classes. Each call consumes what it reads, so a later call sees only starts
        // made after it.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; )
            if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(TutorialActivityONE.class.getName()))
                return i;
        return null;
    }

    private static Fragment shown(TutorialActivity tutorial) {
        // The current page fragment sits in whichever of the two frames is visible.
        int frame = tutorial.findViewById(R.id.content_frame).getVisibility() == View.VISIBLE ? R.id.content_frame : R.id.content_frame_ns;
        return tutorial.getSupportFragmentManager().findFragmentById(frame);
    }

    private static SharedPreferences prefs(Context context) {
        // The same preference file and keys that MainScreen and the app's tutorial use.
        return context.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
    }
}
