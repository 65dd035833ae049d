/*
 * Walks the phrasebook manager screen through the paths a user takes. These are: opening it from
 * the settings; installing, updating and uninstalling books; an uninstall that outlives a screen
 * rotation; a book with an update that stays usable; and a zip dropped in a watched folder. Every
 * test starts the local server and clears the helper's static state through PhraseBookSteps.reset.
 * Three of the four tests then install the built-in book by running the installer service by hand.
 * The private helpers read the manager's list as "[header|button]" and "title version" strings,
 * find a shown row by adapter position, and confirm an action through the warning dialog's
 * positive button.
 */
package com.talsafen.promtservicelib.phrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.PMTPreferencesONE;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * J8, the phrasebook manager as a new user tries it: from the settings, the installed books (the
 * built-in one, older than the server's) and the server's other books; one is installed from the
 * local stand-in server, the built-in one updated, the new one uninstalled. Then a user's zip.
 */
@RunWith(RobolectricTestRunner.class)
public class PhraseBookActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Without this, books installed or queued by an earlier test would still appear in the
        // lists.
        PhraseBookSteps.reset(app);
    }

    @Test
    public void managerInstallsUpdatesAndUninstalls() {
        PhraseBookSteps.installBuiltIn(app);
        // startBehindGate brings up the main screen; openFromSettings then reaches the manager
        // through the settings' phrasebook entry.
        PhraseBookActivity manager = openFromSettings(MainScreen.startBehindGate());
        assertTrue(rows(manager).toString().contains("English-Russian"));

        // tab 1: the server's books that are not installed; English-German installed from it
        manager.findViewById(R.id.core_tab_not_installed).performClick();
        MainScreen.idle(500);
        MainScreen.waitFor("the server's books", () -> !rows(manager).isEmpty(), 10); // loaded off the UI thread
        // Row 0 is the section header with its button; row 1 is the only book the server offers
        // that is not installed yet.
        assertEquals(Arrays.asList("[Available|Install]", "English-German 1.0.0"), rows(manager));
        // The book row is clicked first, then the header's button is confirmed through its
        // warning.
        row(manager, 1).performClick();
        confirm(header(manager, 0));
        // while it is queued: the row is locked and the button cancels
        assertEquals(Arrays.asList("[Available|Cancel]", "English-German Installing…"), rows(manager));
        // The install runs only when the service is started here, which leaves time to observe the
        // queued state above.
        PhraseBookSteps.runInstaller(app);
        MainScreen.idle(500);
        assertTrue(PhraseBookHelper.hasInstalledPhraseBook(app, "en", "de"));
        assertTrue(DataLocationManager.getDatabasePath(app, "phrasebook_en_de.db").isFile());
        assertTrue(new File(PhraseBookHelper.getAudioDirectory(app), "pbaudio_en_de/12.mp3").isFile());
        // With English-German installed, the not-installed tab has no rows left and shows its
        // empty notice.
        assertTrue(manager.findViewById(R.id.tvNoInstalled).isShown());

        // tab 0: the built-in book has an update on the server; it is updated
        manager.findViewById(R.id.core_tab_installed).performClick();
        MainScreen.idle(500);
        // The built-in English-Russian book sits under Updates because the server holds another
        // version of it; English-German is listed under Installed.
        assertEquals(Arrays.asList("[Updates|Update]", "English-Russian 1.0.0", "[Installed|Uninstall]", "English-German 1.0.0"), rows(manager));
        row(manager, 1).performClick();
        confirm(header(manager, 0));
        PhraseBookSteps.runInstaller(app);
        MainScreen.idle(500);
        // After the update both books are under one Installed header, with English-German listed
        // first.
        assertEquals(Arrays.asList("[Installed|Uninstall]", "English-German 1.0.0", "English-Russian 1.0.0"), rows(manager));

        // and English-German uninstalled
        row(manager, 1).performClick();
        confirm(header(manager, 0));
        // The uninstall runs off the UI thread, so the check waits until the list has shrunk to
        // one header and one book.
        MainScreen.waitFor("the uninstall", () -> rows(manager).size() == 2, 10);
        assertEquals(Arrays.asList("[Installed|Uninstall]", "English-Russian 1.0.0"), rows(manager));
        assertFalse(PhraseBookHelper.hasInstalledPhraseBook(app, "en", "de"));
        assertFalse(DataLocationManager.getDatabasePath(app, "phrasebook_en_de.db").exists());
        // Uninstalling removes the book's database and its audio folder as well.
        assertFalse(new File(PhraseBookHelper.getAudioDirectory(app), "pbaudio_en_de").exists());
    }

    @Test
    public void anUninstallStillRunningWhenTheScreenTurnsRemovesTheBook() {
        PhraseBookSteps.installBuiltIn(app);
        // a server list without an update for the book, so that it is under Installed
        PhraseBookHelper.checkForNewPhraseBook(app, new String[]{"en_fr"});
        try {
            ActivityController<PhraseBookActivity> controller = Robolectric.buildActivity(PhraseBookActivity.class).setup();
            MainScreen.idle(500);
            row(controller.get(), 1).performClick();
            // From here on, AsyncTask work waits in this executor until runAll, so the uninstall
            // is still pending when the activity is recreated.
            PausedExecutorService background = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(background);
            confirm(header(controller.get(), 0));

            controller.recreate(); // the user turns the device before the uninstall ends
            // The uninstall runs only after the recreate; the book must still be removed, even
            // though the activity that started the uninstall is gone.
            background.runAll();
            MainScreen.idle(500);
            assertFalse(PhraseBookHelper.hasInstalledPhraseBook(app, "en", "ru"));
            assertFalse(DataLocationManager.getDatabasePath(app, "phrasebook_en_ru.db").exists());
        } finally {
            PhraseBookHelper.checkForNewPhraseBook(app, null); // the whole list again, for the next test
        }
    }

    @Test
    public void aBookWithAnUpdateStaysInUseWhileTheManagerShowsIt() {
        PhraseBookSteps.installBuiltIn(app);
        TRRUActivity main = MainScreen.startBehindGate();
        PhraseBookActivity manager = openFromSettings(main);
        manager.findViewById(R.id.core_tab_not_installed).performClick();
        MainScreen.idle(500);
        // The server's list must be loaded before the Installed tab is shown again, so that the
        // tab knows of the update.
        MainScreen.waitFor("the server's books", () -> !rows(manager).isEmpty(), 10);
        manager.findViewById(R.id.core_tab_installed).performClick();
        MainScreen.idle(500);
        assertEquals(Arrays.asList("[Updates|Update]", "English-Russian 1.0.0"), rows(manager));
        // The manager is closed without running the update.
        manager.finish();

        // not updated: the drawer still opens the book, not the store
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, null);
        MainScreen.idle(500);
        // The phrasebook page is a fragment tagged with the command's name, and the drawer click
        // starts no activity.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.PHRASEBOOK.toString()) != null);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void userZipInTheWatchedFolderIsInstalledOnce() throws Exception {
        // what a user copies to PROMT/external/phrasebook: the book's config.xml and database
        String files = app.getExternalFilesDir(null).getAbsolutePath();
        // The watched folder lies beside Android/data on the same storage root, so the app's
        // external path is cut at that segment.
        File folder = new File(files.substring(0, files.indexOf("/Android/data/")) + "/PROMT/external/phrasebook");
        assertTrue(folder.mkdirs());
        // The database is read from the local server's phrasebook data in the project tree.
        byte[] db = Files.readAllBytes(new File("stubs/localserver/data/phrasebook/phrasebook_en_de.db").toPath());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "en_de_phrasebook.zip")))) {
            zip.putNextEntry(new ZipEntry("config.xml"));
            // The config names the database file and gives its byte length under Zipped.
            zip.write(("<phrasebook src=\"en\" tgt=\"de\"><File><Name>phrasebook_en_de.db</Name><Size>0.01</Size>"
                    + "<Zipped>" + db.length + "</Zipped><Type>pbtext</Type></File></phrasebook>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("phrasebook_en_de.db"));
            zip.write(db);
        }

        // the folder's watcher (setUserPhraseBooksListener) scans it
        PhraseBookHelper.checkUserPhraseBooks(app);
        // The scan starts the installer service, and its ACTION_INSTALLED broadcast must report
        // success in EXTRA_INSTALLED.
        assertTrue(PhraseBookSteps.runInstaller(app).getBooleanExtra(PhraseBookInstallerService.EXTRA_INSTALLED, false));
        assertEquals("1.0.0", PhraseBookHelper.getInstalledPhraseBookInfo(app, "en", "de").getVersion());
        PhraseBook book = PhraseBookHelper.getPhraseBook(app, PhraseBook.Lang.EN_DE);
        // The installed data must give exactly one phrase for the word train, with its German
        // translation.
        List<PhraseBookItem> found = book.findItems("train");
        assertEquals(1, found.size());
        assertEquals("Wann fährt der Zug ab?", found.get(0).getTranslation());
        // the phrase's sections lead up to the root, also where the root was not built first
        PhraseBookSection section = book.getPhraseBookItemSection(found.get(0).getId());
        // The loop ends at the root, whose id is 0; a missing parent on the way would throw here.
        while (section.getId() != 0)
            section = section.getParent();

        // an unchanged zip is not installed again
        PhraseBookHelper.checkUserPhraseBooks(app);
        // A second scan of the same zip starts no service.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /** The settings from the drawer, then their phrasebook entry. */
    private static PhraseBookActivity openFromSettings(TRRUActivity main) {
        // The settings screen is started for a result, so it is read from the for-result queue and
        // built from that intent.
        main.onDrawerMenuItemClick(DRAWER_MENU_CMD.SETTINGS, null);
        MainScreen.idle(100);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        PreferenceActivity settings = Robolectric.buildActivity(PMTPreferencesONE.class, started.intent).setup().get();
        MainScreen.idle(100);
        Object entry = settings.findPreference("PREF_PHRASE_BOOK");
        ListView prefs = settings.getListView();
        // The phrasebook entry's position is found by identity against the list's items, and that
        // position is clicked as the user would click it.
        for (int i = 0; i < prefs.getCount(); i++)
            if (prefs.getItemAtPosition(i) == entry)
                prefs.performItemClick(null, i, prefs.getItemIdAtPosition(i));
        // The click on the entry must start the manager; the manager is then built from that same
        // intent.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(PhraseBookActivity.class.getName(), intent.getComponent().getClassName());
        PhraseBookActivity manager = Robolectric.buildActivity(PhraseBookActivity.class, intent).setup().get();
        MainScreen.idle(500);
        return manager;
    }

    /** What the list shows: "[header|button]" and "title version" rows. */
    private static List<String> rows(PhraseBookActivity manager) {
        // Each adapter position gets a new view from getView, so rows scrolled out of view are
        // read too.
        ListView list = manager.findViewById(R.id.lvInstalled);
        List<String> res = new ArrayList<>();
        // Before the list is loaded there is no adapter, and an empty result is what the waitFor
        // callers poll on.
        if (list.getAdapter() == null)
            return res;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView header = v.findViewById(R.id.tvInstalledHeaderTitle);
            if (header != null)
                res.add("[" + header.getText() + "|" + ((Button) v.findViewById(R.id.btnInstalledHeaderTitle)).getText() + "]");
            else {
                String descr = ((TextView) v.findViewById(R.id.tvPhraseBookDescr)).getText().toString();
                // The version is the description's last word: a description ending in 1.0.0 gives
                // "English-German 1.0.0", and one ending in Installing… gives "English-German
                // Installing…".
                res.add(((TextView) v.findViewById(R.id.tvPhraseBookTitle)).getText() + " " + descr.substring(descr.lastIndexOf(' ') + 1));
            }
        }
        return res;
    }

    /** The row as the list shows it. */
    private static View row(PhraseBookActivity manager, int i) {
        MainScreen.idle(100);
        ListView list = manager.findViewById(R.id.lvInstalled);
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible one; a row out of view gives null.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static Button header(PhraseBookActivity manager, int i) {
        return row(manager, i).findViewById(R.id.btnInstalledHeaderTitle);
    }

    /** The header's button, then Resume in the warning it shows. */
    private static void confirm(Button button) {
        // A disabled header button fails here, instead of the click silently doing nothing.
        assertTrue(button.isEnabled());
        // Dialogs are reset so that getLatestDialog returns the warning this click opens.
        ShadowDialog.reset();
        button.performClick();
        MainScreen.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle(100);
    }
}
