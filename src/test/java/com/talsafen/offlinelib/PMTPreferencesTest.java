/*
 * Robolectric tests that open the settings screen from the drawer, tap its rows as a user would,
 * and check their effects on the stored preferences, the clipboard service, the push channels and
 * the translator, plus the dialog that moves the app's data to a memory card. ShadowCardContext
 * adds a second external files folder whenever its static card field is set, with mount state and
 * free space faked through ShadowEnvironment and ShadowStatFs. openSettings takes the intent
 * Robolectric recorded for the settings activity and builds that activity itself; tap finds a
 * preference's row by identity.
 */
package com.talsafen.offlinelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.PMTPreferencesONE;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.push.PromtPush;
import com.talsafen.services.InterceptClipboardServiceONE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** J14: the settings screen from the drawer, and the data location moved to a memory card. */
@RunWith(RobolectricTestRunner.class)
public class PMTPreferencesTest {

    /** A device with a mounted memory card: the app's second external files folder. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowCardContext extends ShadowContextImpl {
        /**
         * Static, so a value set by one test outlives it; the no-card test resets it to null.
         */
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // With no card set the stock shadow answers, so tests without this folder see the
            // default folders.
            return card == null ? super.getExternalFilesDirs(type) : new File[]{getExternalFilesDir(type), card};
        }
    }

    @Test
    public void settingsFromTheDrawerChangeWhatTheAppReads() throws Exception {
        localserver.TestServer.start();
        TRRUActivity main = MainScreen.startBehindGate();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences pref = app.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        TranslatorFragment page = (TranslatorFragment) main.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        // Waits for the direction list to arrive from the local server before typing.
        MainScreen.waitFor("directions from the service", () -> page.getInDirCtrl().getCount() > 0, 30);
        EditText text = page.getView().findViewById(R.id.edText);

        // Enter in the text translates while the setting is on, as it is at first
        text.setText("hello");
        // Appending a newline acts as Enter; with the setting on, the text is translated and the
        // newline does not stay, as the next assert shows.
        text.getText().append("\n");
        MainScreen.waitFor("the translation on Enter", () -> page.getTargetHtm().contains("hallo"), 30);
        assertEquals("hello", text.getText().toString());

        PMTPreferencesONE screen = openSettings(main);
        CheckBoxPreference enter = (CheckBoxPreference) screen.findPreference("PREF_AUTO_TR_ENTER");
        assertTrue(enter.isChecked());
        tap(screen, "PREF_AUTO_TR_ENTER");
        assertFalse(enter.isChecked());
        // The default of true passed here means false can only be the value the tap wrote.
        assertFalse(pref.getBoolean("PREF_AUTO_TR_ENTER", true));

        // auto-paste mode: "Never" from the list
        tap(screen, "PREF_AUTO_PASTE_CLIPBOARD2");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 3 of the list is "Never", stored as the string "3"; the default "2" in the read
        // shows a real change.
        list.getListView().performItemClick(null, 3, 3);
        MainScreen.idle(100);
        assertEquals("3", pref.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2"));

        tap(screen, "PREF_DIALOG_SPEAK_TRANSLATION");
        assertFalse(pref.getBoolean("PREF_DIALOG_SPEAK_TRANSLATION", true));

        // intercept clipboard: on starts this version's service, off stops it
        while (shadowOf(app).getNextStartedService() != null) ;
        tap(screen, "PREF_INTERCEPT_CLIPBOARD");
        assertTrue(pref.getBoolean("PREF_INTERCEPT_CLIPBOARD", false));
        assertEquals(InterceptClipboardServiceONE.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tap(screen, "PREF_INTERCEPT_CLIPBOARD");
        assertFalse(pref.getBoolean("PREF_INTERCEPT_CLIPBOARD", true));
        assertEquals(InterceptClipboardServiceONE.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // push channels are kept by PromtPush
        tap(screen, "PREF_PUSH_NEWS");
        tap(screen, "PREF_PUSH_SALES");
        // One tap on each channel leaves it off in PromtPush's own store, not only in the
        // preference file.
        assertFalse(PromtPush.getNewsChannelEnabled(app));
        assertFalse(PromtPush.getSalesChannelEnabled(app));

        // back on the translator, Enter stays in the text and translates nothing
        screen.finish();
        text.setText("goodbye");
        text.getText().append("\n");
        // Gives a translation time to arrive if Enter had triggered one.
        MainScreen.idle(1500);
        assertEquals("goodbye\n", text.getText().toString());
        assertFalse(page.getTargetHtm().contains("tschüss"));
    }

    @Test
    @Config(shadows = ShadowCardContext.class)
    public void dataLocationMovesTheDataToTheCardAndTheAppReadsItThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The card lives under the app's data folder; 100000 blocks with 50000 free leave room for
        // the small test data, and it is in place before the app starts.
        ShadowCardContext.card = new File(app.getCacheDir().getParentFile(), "sdcard/Android/data/files");
        assertTrue(ShadowCardContext.card.mkdirs());
        ShadowEnvironment.setExternalStorageState(ShadowCardContext.card, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(ShadowCardContext.card, 100000, 50000, 50000);
        localserver.TestServer.start();
        TRRUActivity main = MainScreen.startBehindGate();
        File db = DataLocationManager.getDatabasePath(app, "history.db");
        // A 3-byte database and a file in the offline folder, both at their internal places, give
        // the move something to copy.
        Files.write(db.toPath(), new byte[]{1, 2, 3});
        File offline = new File(OfflineDirectionsController.loadInstalledPath(app), "test.txt");
        Files.write(mkParent(offline).toPath(), "en_ru".getBytes());

        PMTPreferencesONE screen = openSettings(main);
        assertEquals(app.getString(R.string.copy_data_internal), screen.findPreference("PREF_DATA_LOCATION").getSummary().toString());

        tap(screen, "PREF_DATA_LOCATION");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup group = dialog.findViewById(R.id.locationGroup);
        // The card choice is enabled because the card is mounted and has room.
        assertEquals(R.id.locationDevice, group.getCheckedRadioButtonId());
        assertTrue(dialog.findViewById(R.id.locationCard).isEnabled());
        // Checking the radio button alone starts the move; the wait ends when the location is
        // external and no move is still in progress.
        group.check(R.id.locationCard);
        MainScreen.waitFor("the move", () -> DataLocationManager.getDataLocation(app) == DataLocationManager.DataLocation.LocationExternal
                && !DataLocationManager.isInProcess(), 30);
        MainScreen.idle(300);

        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.copy_data_external), screen.findPreference("PREF_DATA_LOCATION").getSummary().toString());
        assertFalse(((PMTApplication) app).isDataLocationChanging());
        // The internal copies are deleted once the move is done.
        assertFalse(db.exists());
        assertFalse(offline.exists());
        // the app's readers find the data on the card
        File moved = DataLocationManager.getDatabasePath(app, "history.db");
        assertEquals(new File(ShadowCardContext.card, "databases/history.db"), moved);
        // The database path now resolves under the card's databases folder, and its length of 3
        // shows the bytes were copied.
        assertEquals(3, moved.length());
        assertEquals(ShadowCardContext.card.getPath() + "/offline", OfflineDirectionsController.loadInstalledPath(app));
        assertTrue(new File(OfflineDirectionsController.loadInstalledPath(app), "test.txt").isFile());
    }

    @Test
    @Config(shadows = ShadowCardContext.class)
    public void theCardChoiceIsOffWithoutACardOrWithoutRoomForTheData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reset because an earlier test may have left a card set in the static field.
        ShadowCardContext.card = null;
        localserver.TestServer.start();
        PMTPreferencesONE screen = openSettings(MainScreen.startBehindGate());

        // no card
        tap(screen, "PREF_DATA_LOCATION");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.locationCard).isEnabled());
        assertEquals(app.getString(R.string.copy_data_nosd), ((TextView) dialog.findViewById(R.id.txtCard)).getText().toString());
        dialog.dismiss();
        MainScreen.idle(100);

        // a card with no room for the data
        ShadowCardContext.card = new File(app.getCacheDir().getParentFile(), "sdcard2/files");
        assertTrue(ShadowCardContext.card.mkdirs());
        ShadowEnvironment.setExternalStorageState(ShadowCardContext.card, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(ShadowCardContext.card, 1000, 1, 1);
        Files.write(DataLocationManager.getDatabasePath(app, "big.db").toPath(), new byte[2 * 1024 * 1024]);
        tap(screen, "PREF_DATA_LOCATION");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioButton card = dialog.findViewById(R.id.locationCard);
        assertFalse(card.isEnabled());
        String nomem = app.getString(R.string.copy_data_nomem);
        // copy_data_nomem holds a format placeholder, so only its text before the first '%' is
        // compared; the string must contain a '%' or substring throws.
        assertTrue(((TextView) dialog.findViewById(R.id.txtCard)).getText().toString().startsWith(nomem.substring(0, nomem.indexOf('%'))));
        // The refused choice leaves the data where it was.
        assertEquals(DataLocationManager.DataLocation.LocationInternal, DataLocationManager.getDataLocation(app));
    }

    /** The drawer's SETTINGS row opens this version's settings for a result; the screen as it starts. */
    static PMTPreferencesONE openSettings(TRRUActivity main) {
        ListView drawer = main.findViewById(R.id.viewDrawer).findViewById(R.id.listViewDrawerMenu);
        // The settings row sits 6 rows below the headers, so this depends on the drawer's order.
        int settings = drawer.getHeaderViewsCount() + 6;
        drawer.performItemClick(null, settings, drawer.getItemIdAtPosition(settings));
        MainScreen.idle(100);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PMTPreferencesONE.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(259, started.requestCode);
        // setup runs the activity through create, start and resume, so its preference list is
        // ready to tap.
        PMTPreferencesONE screen = Robolectric.buildActivity(PMTPreferencesONE.class, started.intent).setup().get();
        MainScreen.idle(100);
        return screen;
    }

    /** Taps the preference's row in the screen's list, as a user does. */
    public static void tap(PreferenceActivity screen, String key) {
        // Rows are matched by identity with the Preference object; a key not shown in the list
        // fails with an AssertionError.
        Object preference = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                MainScreen.idle(100);
                return;
            }
        throw new AssertionError(key + " is not on the screen");
    }

    private static File mkParent(File file) {
        // The result of mkdirs is ignored; the same file is returned so the call can wrap
        // Files.write's path.
        file.getParentFile().mkdirs();
        return file;
    }
}
