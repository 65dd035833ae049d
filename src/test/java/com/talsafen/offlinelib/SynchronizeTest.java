/*
 * Tests favourites synchronisation against the local server. Setup starts the server and makes
 * AsyncTask work run at once on the calling thread. It then builds a plain themed activity and
 * empties both the favourites and their change log. The single test signs in through the token
 * endpoint, stars and unstars entries, and checks the JSON records in the log. It then calls
 * Synchronize.synchronize and checks the favourites that come back: after a normal sync, after a
 * local clear, and after a confirmed "clear favourites".
 */
package com.talsafen.offlinelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.promtservicelib.favoritelogs.FavoriteLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import localserver.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * J6: starring and unstarring (Favorites) writes the FavoriteLog that Synchronize sends to the cloud
 * stand-in, whose answer becomes the favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizeTest {
    private AppCompatActivity activity;
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Running AsyncTask bodies on the calling thread means work started that way has finished
        // before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompatActivity needs an AppCompat theme before its views are created, so the theme is
        // set before setup().
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        app = activity.getApplicationContext();
        // Both stores are emptied so every run starts with no favourites and no pending log
        // records.
        Favorites.get().clear(app);
        new FavoriteLog(app).fileDeleted(app);
    }

    /**
     * Builds an English-to-Russian entry under the General topic; the word flag shows up in the
     * log's type field, as "word" for house.
     */
    private static HistoryElement element(String key, String translation, boolean word) {
        HistoryElement he = new HistoryElement();
        he.key = key;
        he.short_translation = translation;
        he.translation = translation;
        he.url = "";
        he.srcId = Slid.English.Id();
        he.trgId = Slid.Russian.Id();
        he.template = "General";
        he.word = word;
        return he;
    }

    private List<String> favourites() {
        List<String> keys = new ArrayList<>();
        for (HistoryElement he : Favorites.get().getElements(app))
            keys.add(he.key + "=" + he.short_translation);
        return keys;
    }

    private JSONArray log() throws Exception {
        String log = new FavoriteLog(app).read(app);
        // Dropping the last character and wrapping the rest in brackets turns the stored text into
        // a JSON array; for an empty log, Math.max keeps the end at 0, which gives "[]".
        return new JSONArray("[" + log.substring(0, Math.max(0, log.length() - 1)) + "]");
    }

    private List<String> logged() throws Exception {
        JSONArray a = log();
        List<String> cases = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            cases.add(a.getJSONObject(i).getString("useCase"));
        return cases;
    }

    @Test
    public void starsAreLoggedAndSyncedWithTheCloud() throws Exception {
        Synchronize s = new Synchronize();
        // System.nanoTime makes the user name new on every run; the response is passed to
        // passportTokenReceived to store the token.
        s.sendRequestUrlEncoded(ConfigFile.getPassportApiUrl(app) + "/Token",
                "grant_type=password&username=fav" + System.nanoTime() + "&password=secret", null,
                s.new Callback2<String, String>() {
                    public void Call(String response, String error) {
                        s.passportTokenReceived(response, error, app);
                    }
                });

        Favorites fav = (Favorites) Favorites.get();
        assertTrue(fav.add(app, element("house", "дом", true), 1000));
        assertFalse(fav.add(app, element("house", "дом", true), 1000)); // starred once only
        assertTrue(fav.add(app, element("good day", "хороший день", false), 1000));
        assertTrue(fav.remove(app, element("good day", "хороший день", false)));
        assertFalse(fav.isElementExists(app, element("good day", "хороший день", false)));
        // The three records are house's upsert, good day's upsert and its delete; the refused
        // duplicate adds no record.
        assertEquals(Arrays.asList("upsert", "upsert", "delete"), logged());
        JSONObject first = log().getJSONObject(0);
        // The first record carries the source, translation, language codes, topic and type, with
        // en and ru derived from the Slid ids set in element.
        assertEquals("house|дом|en|ru|General|word", first.getString("source") + "|" + first.getString("translation") + "|"
                + first.getString("from") + "|" + first.getString("to") + "|" + first.getString("topic") + "|" + first.getString("type"));

        // After the sync only house is left and the log is empty, so a successful synchronize
        // clears the records it sent.
        Synchronize.synchronize(app);
        assertEquals(Collections.singletonList("house=дом"), favourites());
        assertEquals(Collections.emptyList(), logged());

        // another device of the same account: nothing local, the cloud gives the favourite back
        Favorites.get().clear(app);
        // With nothing stored locally, the list is expected to come back from the server.
        Synchronize.synchronize(app);
        assertEquals(Collections.singletonList("house=дом"), favourites());

        // "clear favourites" on the favourites screen, confirmed
        fav.clearWithAlert(activity, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is drained so that work posted by the confirmation runs before the log
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("clear"), logged());
        // The clear record is sent first; a local clear and a second sync then must return
        // nothing, which shows the server's list was emptied too.
        Synchronize.synchronize(app);
        Favorites.get().clear(app);
        Synchronize.synchronize(app);
        assertEquals(Collections.emptyList(), favourites());
    }
}
