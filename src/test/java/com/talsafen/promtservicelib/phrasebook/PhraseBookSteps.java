package com.talsafen.promtservicelib.phrasebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.talsafen.pmtappfree.MainScreen;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Steps the phrasebook tests share: a clean start, the installer service run as the system runs it. */
public final class PhraseBookSteps {
    private PhraseBookSteps() {
    }

    /** The helper keeps the open book and the installed list in static fields: drop them. */
    public static void reset(Application app) {
        PhraseBookHelper.getInstallingPhraseBooks().clear();
        PhraseBookHelper.uninstallingPhraseBook(app, new ArrayList<PhraseBookInfo>());
    }

    /** The built-in book (R.array.pb_internal from assets/phrasebook.zip), installed. */
    public static void installBuiltIn(Application app) {
        PhraseBookHelper.installInternalPhraseBooks(app);
        runInstaller(app);
    }

    /**
     * Runs the installer service on the intent the app started, until it has sent its
     * ACTION_INSTALLED and stopped, and the main looper has delivered the broadcast.
     */
    public static Intent runInstaller(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhraseBookInstallerService.class.getName(), started.getComponent().getClassName());
        int before = installed(app).size();
        PhraseBookInstallerService service = Robolectric.buildService(PhraseBookInstallerService.class, started)
                .create().startCommand(0, 1).get();
        MainScreen.waitFor("the installer", () -> installed(app).size() > before && shadowOf(service).isStoppedBySelf(), 30);
        MainScreen.idle(100);
        return installed(app).get(before);
    }

    /** The installer's ACTION_INSTALLED broadcasts so far. */
    public static List<Intent> installed(Application app) {
        List<Intent> all = shadowOf(app).getBroadcastIntents(), res = new ArrayList<>();
        synchronized (all) {
            for (Intent i : all)
                if (PhraseBookInstallerService.ACTION_INSTALLED.equals(i.getAction()))
                    res.add(i);
        }
        return res;
    }
}
