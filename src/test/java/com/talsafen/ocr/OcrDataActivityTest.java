/*
 * Drives the recognition-data screen and the OcrContentManager registry under Robolectric, against
 * the local TestServer started before each test. The main test goes from the drawer's settings to
 * OcrDataActivity, installs a language through the confirm dialog and OcrInstallerService, then
 * uninstalls it. The other tests seed the tessdata directory and the PREF_OCR_DATA preferences by
 * hand. Robolectric only records started services, so runInstaller builds and starts the service
 * itself, then waits for its ACTION_INSTALLED broadcast. The helpers build each adapter row
 * afresh, so they see the adapter's current state.
 */
package com.talsafen.ocr;

import static com.talsafen.offlinelib.PMTPreferencesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.content.StoreSteps;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrInstallerService;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.PMTPreferencesONE;
import com.talsafen.pmtappfree.R;
import com.talsafen.pmtappfree.TRRUActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The recognition data screen that settings open: languages from the stand-in server installed
 * by OcrInstallerService and uninstalled again; the registry behind it; a stopped installation.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrDataActivityTest {
    /**
     * Set in setUp for each test and used for registry calls, the started-service queue and the
     * sent broadcasts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server must be running before any screen or registry call asks it for the language
        // list.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingsOpenTheDataScreenThatInstallsAndUninstallsALanguage() throws Exception {
        TRRUActivity main = MainScreen.startBehindGate();
        main.onDrawerMenuItemClick(DRAWER_MENU_CMD.SETTINGS, null);
        MainScreen.idle(100);
        // Settings is started for a result, so it is taken from the for-result queue and built
        // from that intent.
        ShadowActivity.IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        PMTPreferencesONE settings = Robolectric.buildActivity(PMTPreferencesONE.class, toSettings.intent).setup().get();
        // Tapping the PREF_OCR preference must in turn start OcrDataActivity for a result.
        tap(settings, "PREF_OCR");
        ShadowActivity.IntentForResult toData = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(OcrDataActivity.class.getName(), toData.intent.getComponent().getClassName());
        OcrDataActivity screen = Robolectric.buildActivity(OcrDataActivity.class, toData.intent).setup().get();

        // first tab: nothing installed; second: the server's languages
        MainScreen.waitFor("the installed tab", () -> noneInstalled(screen), 30);
        assertEquals(screen.getString(R.string.no_installed_ocr),
                ((TextView) screen.findViewById(R.id.tvNoInstalled)).getText().toString());
        screen.findViewById(R.id.ocr_tab_not_installed).performClick();
        MainScreen.idle(100);
        ListView available = screen.findViewById(R.id.listItems);
        // The available tab fills only after the server's list arrives, so the test polls until
        // the adapter exists.
        MainScreen.waitFor("the server's languages", () -> available.getAdapter() != null, 30);
        // names skips the header row, so these are the language rows in adapter order.
        assertEquals(Arrays.asList("English", "German", "Russian"), names(available));

        Button install = header(available);
        // Install stays disabled until a row is selected.
        assertFalse(install.isEnabled());
        CameraActivityTest.clickRow(available, "English");
        // The header is fetched again because header builds a new view on each call, and the
        // earlier button would not reflect the selection.
        install = header(available);
        assertEquals(screen.getString(R.string.install), install.getText().toString());
        install.performClick();
        MainScreen.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle(100);
        // Confirming only requests OcrInstallerService; runInstaller runs it and waits for its end
        // broadcast.
        runInstaller(true);
        File data = new File(OcrContentManager.getTessDataDir(app), "eng.traineddata");
        // More than a megabyte rules out an empty or truncated file.
        assertTrue(data.length() > 1000000); // tesseract's own data, as the stand-in serves it
        assertTrue(OcrContentManager.isInstalledOcrData(app, "eng"));
        // Once installed, a language drops out of the available list.
        MainScreen.waitFor("English off the list", () -> names(available).equals(Arrays.asList("German", "Russian")), 10);

        // the installed tab lists it; uninstalling removes the file and the registry's entry
        screen.findViewById(R.id.ocr_tab_installed).performClick();
        MainScreen.idle(100);
        ListView installed = screen.findViewById(R.id.lvInstalled);
        MainScreen.waitFor("the installed list", () -> installed.getAdapter() != null, 10);
        // The installed list holds exactly the language just installed.
        assertEquals(Arrays.asList("English"), names(installed));
        CameraActivityTest.clickRow(installed, "English");
        Button uninstall = header(installed);
        assertEquals(screen.getString(R.string.uninstall), uninstall.getText().toString());
        uninstall.performClick();
        MainScreen.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty-state text showing again marks the end of the uninstall.
        MainScreen.waitFor("the uninstall", () -> noneInstalled(screen), 10);
        assertFalse(data.exists());
        assertFalse(OcrContentManager.isInstalledOcrData(app, "eng"));
        // After these changes the screen has set result code 1 for its caller.
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    @Test
    public void registryCountsOnlyRecordedTraineddataAndMatchesIdOrLanguage() throws Exception {
        File dir = new File(OcrContentManager.getTessDataDir(app));
        dir.mkdirs();
        // A traineddata file with no preferences entry must not count as installed.
        new File(dir, "rus.traineddata").createNewFile(); // a file nobody recorded
        // A file without the traineddata ending; the single-entry count below shows it is ignored
        // as well.
        new File(dir, "deu.txt").createNewFile();
        SharedPreferences prefs = app.getSharedPreferences(OcrContentManager.PREF_OCR_DATA, Context.MODE_PRIVATE);
        new File(dir, "deu.traineddata").createNewFile();
        // A record is three keys prefixed with the language id: its version, its language code and
        // its file list.
        prefs.edit().putString("deu" + OcrLanguageData.VER_SUFF, "1.0.0")
                .putString("deu" + OcrLanguageData.LANG_PREF, "de")
                .putString("deu" + OcrLanguageData.FILES_SUFF, "deu.traineddata").commit();

        // Only deu has both a file and a record, so the list holds one entry.
        List<OcrLanguageData> installed = OcrContentManager.getInstalledOcrData(app);
        assertEquals(1, installed.size());
        assertEquals("deu", installed.get(0).getLang());
        assertTrue(OcrContentManager.isInstalledOcrData(app, "deu"));
        // Lookup also matches the recorded language code: the record holds de and the query is DE,
        // so case does not matter.
        assertTrue(OcrContentManager.isInstalledOcrData(app, "DE"));
        assertFalse(OcrContentManager.isInstalledOcrData(app, "rus"));

        // It is given a copy of the list and returns true here once the file and record are
        // removed.
        assertTrue(OcrContentManager.uninstallingOcrData(app, new ArrayList<>(installed)));
        assertFalse(new File(dir, "deu.traineddata").exists());
        // Removing deu clears its preference keys; the version key is checked here.
        assertFalse(prefs.contains("deu" + OcrLanguageData.VER_SUFF));
        assertFalse(OcrContentManager.isInstalledOcrData(app, "deu"));
        // The unrecorded rus file survives the uninstall.
        assertTrue(new File(dir, "rus.traineddata").exists());
    }

    @Test
    public void anUninstallStillRunningWhenTheScreenTurnsRemovesTheLanguage() throws Exception {
        File dir = new File(OcrContentManager.getTessDataDir(app));
        dir.mkdirs();
        File data = new File(dir, "deu.traineddata");
        data.createNewFile();
        app.getSharedPreferences(OcrContentManager.PREF_OCR_DATA, Context.MODE_PRIVATE).edit()
                .putString("deu" + OcrLanguageData.VER_SUFF, "1.0.0").putString("deu" + OcrLanguageData.LANG_PREF, "de")
                .putString("deu" + OcrLanguageData.FILES_SUFF, "deu.traineddata").commit();
        // Built without an intent; setup takes the activity through create, start and resume.
        ActivityController<OcrDataActivity> controller = Robolectric.buildActivity(OcrDataActivity.class).setup();
        // The test waits for the latest dialog to close, which marks the end of loading the
        // server's list.
        MainScreen.waitFor("the server's list", () -> !ShadowDialog.getLatestDialog().isShowing(), 30);
        MainScreen.idle(100);
        ListView installed = controller.get().findViewById(R.id.lvInstalled);
        // German is the row built from the deu record seeded above.
        CameraActivityTest.clickRow(installed, "German");
        header(installed).performClick();
        MainScreen.idle(100);
        // From here on, AsyncTask work waits in this executor. The removal started by the confirm
        // therefore stays pending until runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle(100);

        controller.recreate(); // the user turns the device before the removal ends
        // The held removal runs only after its activity was destroyed and rebuilt; the file and
        // the record must still go.
        background.runAll();
        MainScreen.idle(100);
        assertFalse(data.exists());
        assertFalse(OcrContentManager.isInstalledOcrData(app, "deu"));
    }

    @Test
    public void aStoppedInstallationLeavesNothingBehind() throws Exception {
        // a language whose file lies on a server that never answers: the download waits, the
        // user stops it
        OcrContentManager.checkForNewOcrData(app, null);
        // The server list loaded by the call above supplies eng; the loop keeps the last entry
        // with that id.
        OcrLanguageData eng = null;
        for (OcrLanguageData d : OcrContentManager.getServerOcrData())
            if (d.getLang().equals("eng"))
                eng = d;
        // Every file of eng is pointed at port 1 on loopback, so the download cannot complete.
        for (OcrLanguageData.FileInfo f : eng.getFiles())
            f.setFileUrl("http://127.0.0.1:1/eng.traineddata.zip");
        OcrContentManager.installOcrData(app, new ArrayList<>(Arrays.asList(eng)));
        // installOcrData marks the language as installing before the service has run.
        assertTrue(OcrContentManager.hasInstallingOcr());
        Intent started = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1; starting the command begins the download.
        Robolectric.buildService(OcrInstallerService.class, started).create().startCommand(0, 1);
        // Half a second lets the download begin before the stop broadcast is sent.
        Thread.sleep(500);
        app.sendBroadcast(new Intent(OcrInstallerService.ACTION_STOP));
        // The service is already running, so runInstaller only waits for its end broadcast.
        Intent done = runInstaller(false);
        // The default of true means a missing extra also fails the check.
        assertFalse(done.getBooleanExtra(OcrInstallerService.EXTRA_INSTALLED, true));
        // A stopped install resets the state and clears the installing flag. It leaves neither a
        // file nor a registry record.
        assertEquals(OcrContentManager.OcrState.NotInstalled, eng.getState());
        assertFalse(OcrContentManager.hasInstallingOcr());
        assertFalse(new File(OcrContentManager.getTessDataDir(app), "eng.traineddata").exists());
        assertFalse(OcrContentManager.isInstalledOcrData(app, "eng"));
    }

    /** Waits for the installer's end broadcast (running the service the screen started first). */
    private Intent runInstaller(boolean start) throws Exception {
        // With start set, the test checks that the service request the screen made targets
        // OcrInstallerService. It then runs that service with flags 0 and start id 1.
        if (start) {
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(OcrInstallerService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(OcrInstallerService.class, started).create().startCommand(0, 1);
        }
        // A one-element array lets the lambda hand back the intent it finds.
        Intent[] end = new Intent[1];
        // Each poll rescans the sent broadcasts and keeps the last ACTION_INSTALLED one it meets.
        StoreSteps.waitFor("the installer", () -> {
            for (Intent i : StoreSteps.sent(app))
                if (OcrInstallerService.ACTION_INSTALLED.equals(i.getAction()))
                    end[0] = i;
            return end[0] != null;
        });
        // Idling lets the screen handle the broadcast before the caller checks its effects.
        MainScreen.idle(100);
        return end[0];
    }

    private static boolean noneInstalled(OcrDataActivity screen) {
        // isShown is false when the view or any ancestor is hidden. The null check covers a layout
        // without the empty-state view.
        View none = screen.findViewById(R.id.tvNoInstalled);
        return none != null && none.isShown();
    }

    /** The header row's button of the list. */
    private static Button header(ListView list) {
        // Position 0 is the header row. With no recycled view a fresh row is built, so its button
        // shows the current text and enabled state.
        return list.getAdapter().getView(0, null, list).findViewById(R.id.btnInstalledHeaderTitle);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Without an adapter the loop never runs, and the result is an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView lang = list.getAdapter().getView(i, null, list).findViewById(R.id.idLang);
            // Rows without an idLang view, such as the header, are skipped.
            if (lang != null)
                names.add(lang.getText().toString());
        }
        return names;
    }
}
