/*
 * Robolectric tests, signed in, that star translations on the translator page and in the history
 * and check the favourites tab and what the cloud holds. Each test starts signed in under its own
 * account. anotherDevice imitates a second device by wiping local favourites and their log and
 * refreshing, so any rows it shows came from the cloud. waitForSyncs follows each action that
 * queues a sync, before stores or rows are checked.
 */
package com.talsafen.offlinelib;

import static com.talsafen.offlinelib.HistorySteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.favoritelogs.FavoriteLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J6: favourites starred on the translator page and in the history, kept in the cloud when signed in. */
@RunWith(RobolectricTestRunner.class)
public class HistorySimpleAdapterTest {
    private HistorySteps s;

    @Before
    public void signedInWithNoFavourites() throws Exception {
        s = new HistorySteps();
        // The nanoTime suffix gives each test a fresh account, so favourites an earlier test sent
        // to the cloud never appear here.
        s.signIn("fav" + System.nanoTime());
    }

    /** Another device of the same account: no favourites of its own, it asks the cloud for them. */
    private HistoryFragment anotherDevice() {
        Favorites.get().clear(s.app);
        // The favourite log holds the changes a sync sends up (the thousand-favourites test relies
        // on this), so deleting it too leaves nothing local to push and the refresh can only pull.
        new FavoriteLog(s.app).fileDeleted(s.app);
        s.menu(R.id.menu_refresh);
        HistorySteps.waitForSyncs();
        return s.page();
    }

    @Test
    public void starredInTranslatorAndHistoryTheyAreFavouritesInTheCloudUntilUnstarred() {
        s.translate("hello");
        // Stars "hello" while it is the current translation, before the next translate replaces
        // it.
        s.translator.getView().findViewById(R.id.ibFavTrans).performClick();
        s.translate("I love you");

        HistoryFragment all = s.openHistory();
        assertEquals(Arrays.asList("I love you", "hello"), rows(all));
        HistorySteps.star(all, 0);
        HistoryFragment fav = s.tab(1);
        HistorySteps.waitForSyncs();
        assertEquals(Arrays.asList("I love you", "hello"), rows(fav));

        // unstarring takes the row out at once, and out of the cloud
        HistorySteps.star(fav, 1);
        assertEquals(Collections.singletonList("I love you"), rows(fav));
        HistorySteps.waitForSyncs();
        // The same single row on a device that only pulls proves the removal reached the cloud.
        assertEquals(Collections.singletonList("I love you"), rows(anotherDevice()));
    }

    @Test
    public void aWordFromTheCloudIsTranslatedAgainWhenOpened() {
        s.translate("hello");
        s.translator.getView().findViewById(R.id.ibFavTrans).performClick();
        // Opening the history and its favourites tab, followed by the wait, is what takes the star
        // up before the second device pulls.
        s.openHistory();
        s.tab(1);
        HistorySteps.waitForSyncs();

        HistoryFragment fav = anotherDevice();
        assertEquals(Collections.singletonList("hello"), rows(fav));
        HistoryElement cloud = Favorites.get().getElements(s.app).peek();
        assertEquals("0", cloud.translation); // the cloud keeps a word's short translation only

        // Position and id are taken at adapter index 1 and passed with row 0's view, matching a
        // list with one header view above its rows.
        fav.lvHistory.performItemClick(HistorySteps.row(fav, 0), 1, fav.lvHistory.getAdapter().getItemId(1));
        MainScreen.waitFor("the translator page", s.translator::isVisible, 10);
        assertEquals("hello", ((EditText) s.translator.getView().findViewById(R.id.edText)).getText().toString());
        assertTrue(s.translator.getTargetHtm(), s.translator.getTargetHtm().contains("hallo"));
        // Opening the entry replaced the short "0" in the store with a full translation.
        assertNotEquals("0", Favorites.get().getElements(s.app).peek().translation);
    }

    @Test
    public void withAThousandFavouritesStarringAndSyncAreRefused() {
        s.translate("hello");
        // a thousand favourites, logged as Favorites.add logs them, which the first sync takes to the cloud
        Queue<HistoryElement> favourites = Favorites.get().getElements(s.app);
        // Builds 1000 word entries, word0 to word999, each with a plain translation and the same
        // direction and template.
        for (int i = 0; i < 1000; i++) {
            HistoryElement he = new HistoryElement();
            he.key = "word" + i;
            he.short_translation = he.translation = "wort" + i;
            he.url = he.provider = "";
            he.srcId = 1;
            he.trgId = 4;
            he.template = "General";
            he.word = true;
            new FavoriteLog(s.app).logUpsert(s.app, he);
            favourites.add(he);
        }
        // Persists the queue returned by getElements, now holding the added entries.
        Favorites.get().save(s.app, favourites);

        HistoryFragment history = s.openHistory(); // signed in, the screen syncs when it shows
        HistorySteps.waitForSyncs();
        // After the first sync the store still holds exactly 1000, so the upload neither dropped
        // nor added entries.
        assertEquals(1000, Favorites.get().getElements(s.app).size());
        // Starring "hello", the only history row, would make 1001, so it is refused with a toast
        // and the row stays unstarred.
        HistorySteps.star(history, 0);
        assertEquals(s.app.getString(R.string.limit_error), ShadowToast.getTextOfLatestToast());
        assertEquals(false, ((Map<?, ?>) history.lvHistory.getAdapter().getItem(0)).get("favorite"));
        // Cleared so the next check sees only the toast from the refresh.
        ShadowToast.reset();
        s.menu(R.id.menu_refresh);
        // The refusal shows at once, before any queued work runs.
        assertEquals(s.app.getString(R.string.limit_error), ShadowToast.getTextOfLatestToast());
        HistorySteps.waitForSyncs();
        assertEquals(1000, Favorites.get().getElements(s.app).size());
    }
}
