/*
 * Tests LanguagePackHelper's pack rules against the catalogue served by TestServer, using the
 * helper's static pack list, which is reloaded before each test and cleared after it. Each test
 * first prepares installed state through the controllers: directions written to disk, a saved
 * dictionary list, or lowered direction versions. It then reloads and checks the states the helper
 * derives from that. Action tests go through startAction and the shared confirm step, then either
 * run a hand-built ContentInstallerService or call finishInstalling directly. Free space comes
 * from ShadowStatFs figures for the data location path, so the dialog texts depend on those
 * numbers.
 */
package com.talsafen.content.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talsafen.content.StoreSteps.confirm;
import static com.talsafen.content.StoreSteps.installed;
import static com.talsafen.content.StoreSteps.sent;
import static com.talsafen.content.StoreSteps.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talsafen.content.R;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.ILanguagePack.ETask;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.promtservicelib.DataLocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import localserver.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The store's pack rules on the local stand-in server's catalogue: the states worked out from what
 * is installed, an update of a pack's directions, a cancelled download or update, and the free
 * space a download asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackHelperTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Registers 1<<20 blocks, half of them free and available, for the data location. Without
        // this, StatFs would report no room and every download would stop at the little-space
        // dialog.
        ShadowStatFs.registerStats(DataLocationManager.getDataLocationPath(app), 1 << 20, 1 << 19, 1 << 19);
        // startAction shows its confirm and space dialogs on this activity.
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        reload();
    }

    @After
    public void tearDown() {
        // the helper's list and state are static: leave neither to the next test
        LanguagePackHelper.setContentUrl(null);
    }

    /** A fresh list from the server, as the store loads it. */
    private void reload() throws Exception {
        // Clearing the content URL drops the helper's static list and state, so the load below
        // rebuilds both from the server instead of reusing the previous test's objects.
        LanguagePackHelper.setContentUrl(null);
        LanguagePackHelper.loadDetailsLangPack(app, false, true, true);
    }

    /**
     * Finds a pack's position by a linear search on its code, the same index startAction takes; an
     * unknown code fails the test at once rather than yielding -1.
     */
    private static int pos(String code) {
        List<LanguagePackInfo> list = LanguagePackHelper.getLangPacksList();
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).getCode().equals(code))
                return i;
        throw new AssertionError("no pack " + code);
    }

    private static LanguagePackInfo pack(String code) {
        return LanguagePackHelper.getLanguagePack(pos(code));
    }

    /** Puts a pack's directions on disk as the installer does after a download; the text is their glossary. */
    private void installDirs(LanguagePackInfo pack, String text) throws Exception {
        // Writes one folder per direction under cache/downloaded, named by the direction's engine
        // code, with a single glossary.txt holding the given text.
        File downloaded = new File(app.getCacheDir(), "downloaded");
        for (OfflineDirectionInfo dir : pack.getOfflineDirs()) {
            File folder = new File(downloaded, dir.getDirCode());
            folder.mkdirs();
            Files.write(new File(folder, "glossary.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        // installExternalDirection must report success. The version it records comes from the
        // direction object as it is at call time, which is how the tests fake an older install by
        // lowering versions first.
        assertTrue(OfflineDirectionsController.installExternalDirection(app, downloaded, pack));
    }

    private String glossary(OfflineDirectionInfo dir) throws Exception {
        // Reads the glossary back from the installed path, so a direction's text shows whether the
        // installer replaced that direction's files.
        File file = new File(OfflineDirectionsController.loadInstalledPath(app), dir.getDirCode() + "/glossary.txt");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void statesComeFromWhatIsInstalled() throws Exception {
        installDirs(pack("en-de"), "old");
        // en-ru's directions installed from an older catalogue
        for (OfflineDirectionInfo dir : pack("en-ru").getOfflineDirs())
            dir.setVersion("0.9.0");
        installDirs(pack("en-ru"), "old");
        // the dictionary of one of en-de's two directions
        OfflineDictionaryController.saveInstalledList(app, Collections.singletonList("en_de"));
        // reload builds new pack objects from the catalogue, which drops the in-memory 0.9.0
        // overrides; the derived states then compare disk and saved lists with the catalogue.
        reload();

        // Fetched again because the objects used before reload were replaced.
        LanguagePackInfo de = pack("en-de"), ru = pack("en-ru");
        assertEquals(EContentState.Installed, de.getDirsState());
        // Only one of en-de's two directions has its dictionary, and that partial install counts
        // as HasUpdates, not Installed.
        assertEquals(EContentState.HasUpdates, de.getDictionaryState());
        // The pack's overall state takes HasUpdates from its dictionary even though its directions
        // are Installed.
        assertEquals(EContentState.HasUpdates, de.getState());
        assertEquals(EContentState.NotInstalled, de.getPhrasebookState());
        assertEquals(EContentState.HasUpdates, ru.getDirsState());
        assertEquals(EContentState.NotInstalled, ru.getDictionaryState());
        // en-ru's older directions make the app-wide check report that updates exist.
        assertEquals(LanguagePackHelper.EContentResult.HasUpdates, LanguagePackHelper.checkNeedDirectionsUpdate(app));
    }

    @Test
    public void theStoredListKeepsEachOcrsOwnSizeAndFlag() {
        LanguagePackInfo de = pack("en-de");
        // The two OCR sizes differ (2.5 and 7.5) and so do the flags, so a stored list that mixed
        // up the first and second OCR fields would fail here.
        de.setOcr1ZipFilesSize(2.5f);
        de.setNewOcr1(true);
        de.setOcr2ZipFilesSize(7.5f);
        de.setNewOcr2(false);
        ContentStore.writeLanguagePacks(app, LanguagePackHelper.getLangPacksList(), null);

        for (LanguagePackInfo stored : ContentStore.readLanguagePacks(app, null))
            if (stored.getCode().equals("en-de")) {
                assertEquals(2.5f, stored.getOcr1ZipFilesSize(), 0f);
                assertTrue(stored.hasNewOcr1());
                assertEquals(7.5f, stored.getOcr2ZipFilesSize(), 0f);
                return;
            }
        // Reached only when the stored list has no en-de entry.
        throw new AssertionError("en-de not stored");
    }

    @Test
    public void updateFetchesOnlyTheNewerDirections() throws Exception {
        LanguagePackInfo ru = pack("en-ru");
        // Only the second direction is made older, so an update must leave the first one's files
        // alone.
        OfflineDirectionInfo current = ru.getOfflineDirs().get(0), older = ru.getOfflineDirs().get(1);
        older.setVersion("0.9.0");
        installDirs(ru, "old");
        reload();
        ru = pack("en-ru");
        assertEquals(EContentState.HasUpdates, ru.getDirsState());

        // A direction update shows a confirm dialog first; confirm() presses its positive button.
        assertTrue(LanguagePackHelper.startAction(activity, pos("en-ru"), ETask.Dirs));
        confirm();
        // ru still refers to the list's object, which startAction has already moved to Updating.
        assertEquals(EContentState.Updating, ru.getDirsState());
        // Robolectric records started services without running them, so the installer is built and
        // started by hand from this intent.
        Intent started = shadowOf(app).getNextStartedService();
        // The count is taken before the run, so the wait ends on this run's ACTION_INSTALLED
        // broadcast and not an earlier one.
        int before = installed(app);
        Robolectric.buildService(ContentInstallerService.class, started).create().startCommand(0, 1);
        waitFor("the installer", () -> installed(app) > before);

        assertEquals(EContentState.Installed, ru.getDirsState());
        // The current direction keeps its "old" glossary, while the older one gets the server's
        // files, whose glossary contains a tab.
        assertEquals("old", glossary(current));
        assertTrue(glossary(older).contains("\t"));
        assertEquals("1.0.0", OfflineDirectionsController.loadVersionDir(app, older.getDirCode()));
        // After a reload the state is derived again from disk, so it shows the update was recorded
        // and not only set on the in-memory object.
        reload();
        assertEquals(EContentState.Installed, pack("en-ru").getDirsState());
    }

    @Test
    public void cancelGoesBackToTheStateBefore() throws Exception {
        // One of en-de's two dictionaries installed puts the dictionary in HasUpdates, so
        // cancelling it must return there.
        OfflineDictionaryController.saveInstalledList(app, Collections.singletonList("en_de"));
        reload();
        int p = pos("en-de");
        LanguagePackInfo de = pack("en-de");
        assertEquals(EContentState.HasUpdates, de.getDictionaryState());

        // an install and an update under way: the same buttons now cancel them
        assertTrue(LanguagePackHelper.startAction(activity, p, ETask.Dirs));
        confirm();
        assertTrue(LanguagePackHelper.startAction(activity, p, ETask.Dictionaries));
        confirm();
        // Directions that were not installed go to Downloading; the partly installed dictionary
        // goes to Updating.
        assertEquals(EContentState.Downloading, de.getDirsState());
        assertEquals(EContentState.Updating, de.getDictionaryState());
        // The same task started again while it is running cancels it, after its own confirm
        // dialog.
        assertTrue(LanguagePackHelper.startAction(activity, p, ETask.Dirs));
        confirm();
        assertTrue(LanguagePackHelper.startAction(activity, p, ETask.Dictionaries));
        confirm();
        assertEquals(EContentState.CancelingInstall, de.getDirsState());
        assertEquals(EContentState.CancelingUpdate, de.getDictionaryState());
        // The cancel is sent to the installer as an ACTION_STOP broadcast.
        List<Intent> sent = sent(app);
        assertEquals(ContentInstallerService.ACTION_STOP, sent.get(sent.size() - 1).getAction());

        // the installer, stopped, ends its run as failed
        LanguagePackHelper.finishInstalling(app, p, true, false);
        // Each part returns to its state before its action: the directions to NotInstalled and the
        // dictionary to HasUpdates.
        assertEquals(EContentState.NotInstalled, de.getDirsState());
        assertEquals(EContentState.HasUpdates, de.getDictionaryState());
        assertTrue(LanguagePackHelper.isHelperStateError());
        sent = sent(app);
        // Ending the failed run broadcasts ACTION_UPDATED.
        assertEquals(ContentInstallerService.ACTION_UPDATED, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void downloadAsksForTheUnpackedSizeOfFreeSpace() throws Exception {
        LanguagePackInfo de = pack("en-de");
        String root = DataLocationManager.getDataLocationPath(app);
        // enough room: the dialog names the download size
        assertTrue(LanguagePackHelper.startAction(activity, pos("en-de"), ETask.Dirs));
        // With room, the confirm text shows the zipped download size, in MB.
        assertEquals(String.format(app.getString(R.string.dialog_download_label), de.getZipFilesSize()), dialogText());
        // Dismissed and forgotten, so dialogText waits for the next dialog instead of returning
        // this one.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();

        // no room: the shortfall (plus 10 MB) and nothing to confirm
        ShadowStatFs.registerStats(root, 1 << 20, 0, 0);
        assertTrue(LanguagePackHelper.startAction(activity, pos("en-de"), ETask.Dirs));
        // With nothing free, the shortfall is the whole unpacked size plus 10 MB; for example,
        // 12.5 MB of files shows as 22.5.
        assertEquals(String.format(app.getString(R.string.details_label_little_space), de.getFilesSize() + 10.0f), dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The little-space dialog's button only closes it: the state is unchanged and no installer
        // service is started.
        assertEquals(EContentState.NotInstalled, de.getDirsState());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static String dialogText() throws Exception {
        // Waits until a dialog is showing, then reads the framework's message TextView that
        // AlertDialog uses for its message.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }




}
