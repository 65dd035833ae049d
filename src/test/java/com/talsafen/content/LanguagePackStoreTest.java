package com.talsafen.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.talsafen.content.StoreSteps.confirm;
import static com.talsafen.content.StoreSteps.installed;
import static com.talsafen.content.StoreSteps.sent;
import static com.talsafen.content.StoreSteps.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;


import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.offlinelib.HistorySteps;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.io.File;

import localserver.LocalServer;
import localserver.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * J12, the language-pack store, as a new user tries it: the drawer's PURCHASE opens the store on
 * the local stand-in server, the list shows the packs with their sizes, the details show each part
 * with its state, a direction and a dictionary are installed (the installer service downloads and
 * unpacks them) and deleted again. With the server down the store stays up.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackStoreTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // StatFs reports no free space under Robolectric unless told otherwise.
        ShadowStatFs.registerStats(DataLocationManager.getDataLocationPath(app), 1 << 20, 1 << 19, 1 << 19);
        // The helper keeps its list in static fields: null drops it and goes back to the
        // configured content URL.
        LanguagePackHelper.setContentUrl(null);
    }

    @After
    public void tearDown() throws Exception {
        settle();
        LanguagePackHelper.setContentUrl(null);
    }

    @Test
    public void storeListsInstallsAndDeletesPacks() throws Exception {
        PromtPassportUtils.setPromtToken(app, "{\"user_id\":\"1\",\"pay_product_info\":{\"product_id\":\"test\","
                + "\"expiration_date\":" + (System.currentTimeMillis() + 86400000L) + "}}");
        ContentActivity store = openStore(null);
        ListView list = store.findViewById(R.id.lv_purchase);
        waitFor("the pack list", () -> rows(list) >= 2);
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
            assertFalse(((TextView) row.findViewById(R.id.labelDirName)).getText().toString().isEmpty());
            assertTrue(megabytes(row.findViewById(R.id.labelSizeInternet)) > 0);
            assertTrue(megabytes(row.findViewById(R.id.labelSizeDisc)) > 0);
        }

        // the first pack's details: every part offered for install
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
        Button btnDt = store.findViewById(R.id.btnDt), btnEd = store.findViewById(R.id.btnEd);
        waitFor("the details", () -> btnDt.isShown() && "Install".contentEquals(btnDt.getText()));
        for (int id : new int[] {R.id.btnPb, R.id.btnEd, R.id.btnOcr1, R.id.btnOcr2})
            assertEquals("Install", ((Button) store.findViewById(id)).getText().toString());
        LanguagePackInfo pack = LanguagePackHelper.getLanguagePack(0);
        String root = DataLocationManager.getDataLocationPath(app);

        btnDt.performClick();
        confirm();
        runInstaller();
        assertEquals(EContentState.Installed, pack.getDirsState());
        for (OfflineDirectionInfo dir : pack.getOfflineDirs())
            assertTrue(dir.getDirCode(), new File(root, "offline/" + dir.getDirCode() + "/glossary.txt").isFile());
        boolean progress = false;
        for (Intent i : sent(app))
            progress |= ContentInstallerService.ACTION_PROGRESS.equals(i.getAction()) && i.getIntExtra("EXTRA_PERCENT", -1) > 0;
        assertTrue("progress broadcast", progress);
        waitFor("Delete on the directions", () -> "Delete".contentEquals(btnDt.getText()) && btnEd.isEnabled());

        btnEd.performClick();
        confirm();
        runInstaller();
        assertEquals(EContentState.Installed, pack.getDictionaryState());
        File dict = new File(root, "offlineDict");
        assertTrue(dict.list().length > 0);
        waitFor("Delete on the dictionary", () -> "Delete".contentEquals(btnEd.getText()) && btnDt.isEnabled());

        // with no network the translator (English to German) looks words up in it: each article
        // names the word's part of speech
        HistorySteps main = new HistorySteps();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(offline(main, "speak").contains("<i>verb</i>"));
        assertTrue(offline(main, "very").contains("<i>adverb</i>"));
        assertEquals(2, History.get().getElements(app).size());
        for (HistoryElement e : History.get().getElements(app))
            assertTrue(e.key, e.isOffline);
        main.activity.finish(); // ends its wait to show the pack check's result

        btnDt.performClick();
        confirm();
        waitFor("the directions deleted", () -> pack.getDirsState() == EContentState.NotInstalled);
        for (OfflineDirectionInfo dir : pack.getOfflineDirs())
            assertFalse(new File(root, "offline/" + dir.getDirCode() + "/glossary.txt").exists());
        waitFor("Install on the directions", () -> "Install".contentEquals(btnDt.getText()) && btnEd.isEnabled());
        btnEd.performClick();
        confirm();
        waitFor("the dictionary deleted", () -> pack.getDictionaryState() == EContentState.NotInstalled);
        assertFalse(dict.exists());
    }

    @Test
    public void storeWithServerDown() throws Exception {
        // a port closed from the start: the store lists nothing, says to look again and stays up
        ContentActivity store = openStore(LocalServer.catalogueUrl("http://127.0.0.1:1"));
        waitFor("the failed load", LanguagePackHelper::isHelperStateError);
        settle();
        assertEquals(0, rows(store.findViewById(R.id.lv_purchase)));
        assertFalse(store.isFinishing());
        assertTrue(store.findViewById(R.id.layoutHelp).isShown()); // "pull the list down to look again"

        // a server that goes down while its packs are listed: a pull-to-refresh says so and
        // keeps the rows
        LocalServer own = new LocalServer();
        own.start(0);
        ListView list = openStore(LocalServer.catalogueUrl(own.getBaseUrl())).findViewById(R.id.lv_purchase);
        waitFor("the pack list", () -> rows(list) >= 2);
        settle();
        own.stop();
        pull(list);
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(list) >= 2);
    }

    private ContentActivity openStore(String url) {
        ContentActivity.start(app); // the drawer's PURCHASE
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (url != null)
            intent.putExtra("EXTRA_URL", url);
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }

    /** The article the translator page shows for a word looked up offline. */
    private static String offline(HistorySteps main, String word) {
        main.translate(word);
        String article = shadowOf((WebView) main.translator.getView().findViewById(R.id.resWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(article, article.contains("<b>" + word + "</b>"));
        return article;
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static float megabytes(TextView label) {
        String text = label.getText().toString();
        assertTrue(text, text.matches("\\d+[.,]\\d\\d MB"));
        return Float.parseFloat(text.substring(0, text.indexOf(' ')).replace(',', '.'));
    }




    /** Runs the installer service on the intent the store started, as the system would. */
    private void runInstaller() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ContentInstallerService.class.getName(), started.getComponent().getClassName());
        int before = installed(app);
        Robolectric.buildService(ContentInstallerService.class, started).create().startCommand(0, 1);
        waitFor("the installer", () -> installed(app) > before);
    }

    /** The pull-to-refresh gesture on the pack list. */
    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y : new int[] {60, 80, 100, 400, 1000})
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 1000, 0));
    }


    /** Lets the store's background threads (list loads, deletes, push channels) end. */
    private static void settle() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Thread-") || t.getName().equals(LanguagePackHelper.class.getName()))
                waitFor(t.getName(), () -> !t.isAlive());
        ShadowLooper.idleMainLooper();
    }
}
