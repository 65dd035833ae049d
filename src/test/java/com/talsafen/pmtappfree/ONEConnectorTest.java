/*
 * Robolectric tests of offline translation through ONEConnector. Before each test, a local test
 * server is started, subscribe stores a passport token with an unexpired paid subscription, and
 * install fetches the en-ru direction's zip from that server, unpacks it and hands it to
 * LanguagePackHelper. One test translates "Hello world" on the main screen's translator page with
 * the network switched off through network, and expects Russian HTML and the offline indicator.
 * The other calls isTranslateOffline directly while changing one input at a time: network, active
 * direction, subscription and the PREF_OFFLINE_TRANS setting.
 */
package com.talsafen.pmtappfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

/** J3 and the rule it rests on: ONEConnector translates offline through the engine when it may. */
@RunWith(RobolectricTestRunner.class)
public class ONEConnectorTest {

    private Application app;
    /**
     * The test server's base URL, which install uses to build the zip's download address.
     */
    private String server;

    @Before
    public void subscriberWithAnInstalledDirection() throws Exception {
        server = localserver.TestServer.start();
        app = RuntimeEnvironment.getApplication();
        subscribe(true);
        // The third argument is the direction code; it names the folder under download that
        // install unpacks into.
        install("en", "ru", "er");
    }

    @Test
    public void installedDirectionTranslatesThroughTheEngineWithoutNetwork() {
        MainScreen.englishToRussian().commit();
        TRRUActivity activity = MainScreen.startBehindGate();
        TranslatorFragment page = (TranslatorFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        // The target-language control fills only once the directions have loaded; after that, the
        // target id is the 2 that englishToRussian stored.
        MainScreen.waitFor("the directions", () -> page.getOutDirCtrl().getCount() > 0, 30);
        assertEquals(2, page.getTargetLangID());

        // The network is cut before the click, so only the installed engine can produce the
        // translation.
        network(false);
        ((EditText) page.getView().findViewById(R.id.edText)).setText("Hello world");
        page.getView().findViewById(R.id.fabTranslate).performClick();
        WebView result = page.getView().findViewById(R.id.resWebView);
        // The result arrives asynchronously as HTML loaded into the WebView; waitFor runs the
        // looper until the shadow has recorded a load.
        MainScreen.waitFor("the translation", () -> shadowOf(result).getLastLoadDataWithBaseURL() != null, 30);

        String html = shadowOf(result).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Привет мир"));
        // An engine translation shows the offline-mode view.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.offlineModeView).getVisibility());
    }

    @Test
    public void goesOfflineOnlyForASubscriberWithTheDirectionInstalledWhenOfflineIsDue() {
        // The application's own connector is used directly, with no activity started.
        ONEConnector connector = (ONEConnector) ((PMTApplication) app).getConnector(app);
        // Ids 1 and 2 are the English and Russian that englishToRussian stores, so this is the
        // installed direction.
        connector.setActiveDirection(1, 2, false);
        network(true);
        assertFalse(connector.isTranslateOffline()); // "1": online while there is a network
        network(false);
        assertTrue(connector.isTranslateOffline());

        connector.setActiveDirection(1, 4, false); // en-de is not installed
        assertFalse(connector.isTranslateOffline());
        connector.setActiveDirection(1, 2, false);

        // Without a paid subscription the installed direction is not used, even with no network.
        subscribe(false);
        assertFalse(connector.isTranslateOffline());
        subscribe(true);

        // With the network back, only the "2" setting makes the connector go offline.
        network(true);
        app.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit()
                .putString("PREF_OFFLINE_TRANS", "2").commit();
        assertTrue(connector.isTranslateOffline()); // "2": always offline
    }

    /** Signs in with a passport token, with or without a paid subscription that has not expired. */
    private void subscribe(boolean paid) {
        // The expiration is the current time plus 86400000 ms, one day, so it stays valid during
        // the test; with paid false, the pay_product_info field is left out of the token.
        String pay = paid ? ",\"pay_product_info\":{\"pay_provider\":\"Google\",\"product_id\":\"premium_year\",\"expiration_date\":"
                + (System.currentTimeMillis() + 86400000L) + "}" : "";
        PromtPassportUtils.setPromtToken(app, "{\"access_token\":\"t\",\"user_id\":\"1\",\"email\":\"user@example.com\",\"display_name\":\"User\"" + pay + "}");
    }

    /**
     * As the store installs a direction: its zip from the content server unpacked into the
     * download folder under the direction code, then handed to the store's installer.
     */
    private void install(String source, String target, String dirCode) throws Exception {
        // For en, ru and er, the zip comes from .../dirs/en_ru/main.zip and lands in
        // cacheDir/download/er/main.zip.
        File download = new File(app.getCacheDir(), "download");
        File folder = new File(download, dirCode);
        // mkdirs returns false if the folder already exists, so the assertion also requires a
        // folder that was not there before.
        assertTrue(folder.mkdirs());
        File zip = new File(folder, "main.zip");
        try (InputStream in = new URL(server + "/content/offlinedict/android/dirs/" + source + "_" + target + "/main.zip").openStream()) {
            Files.copy(in, zip.toPath());
        }
        PMTUtils.unZip(zip, folder.getPath());
        // The zip is removed once unpacked, so only its contents remain in the direction folder.
        assertTrue(zip.delete());

        // The pack is named "en-ru" and holds this single direction, with the folder's code and
        // version 1.0.0.
        OfflineDirectionInfo direction = new OfflineDirectionInfo(source, target);
        direction.setDirCode(dirCode);
        direction.setVersion("1.0.0");
        LanguagePackInfo pack = new LanguagePackInfo(source + "-" + target, source + "-" + target);
        pack.setOfflineDirs(Collections.singletonList(direction));
        // The installer is given the download folder, not the direction folder; the direction's
        // code names the folder inside it.
        assertTrue(LanguagePackHelper.startInstalling(app, download, pack));
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Sets the shadow's active network: Wi-Fi, subtype 0, available, with the detailed and
        // plain states both connected or both disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }
}
