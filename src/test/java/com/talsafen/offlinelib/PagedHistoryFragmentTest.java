/*
 * Robolectric tests, signed out, of the history screen reached from the drawer after translations
 * on the translator page: newest-first order, search by word start, reopening an entry with its
 * own direction, the row menu's share and delete, clearing, and the sign-in prompts for
 * favourites. Each test builds a fresh HistorySteps, so the history and favourites start empty.
 */
package com.talsafen.offlinelib;

import static com.talsafen.offlinelib.HistorySteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.SpinnerData;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J5: the history screen from the drawer's HISTORY entry, after translations on the translator page. */
@RunWith(RobolectricTestRunner.class)
public class PagedHistoryFragmentTest {
    private HistorySteps s;

    @Before
    public void startWithAnEmptyHistory() throws Exception {
        s = new HistorySteps();
    }

    @Test
    public void translationsAreListedNewestFirstSearchedAndOpenedAgainWithTheirDirection() {
        s.translate("hello");
        s.translator.getView().findViewById(R.id.imageSwap).performClick(); // German to English
        MainScreen.idle(100);
        s.translate("danke");
        s.translator.getView().findViewById(R.id.imageSwap).performClick();
        MainScreen.idle(100);
        s.translate("I love you");

        HistoryFragment all = s.openHistory();
        // Rows are listed newest first.
        assertEquals(Arrays.asList("I love you", "danke", "hello"), rows(all));

        // the search matches the start of a word of the source or the translation
        s.search("lov");
        assertEquals(Collections.singletonList("I love you"), rows(all));
        // "ove" falls inside "love" and starts no word, so nothing matches.
        s.search("ove");
        assertEquals(Collections.emptyList(), rows(all));
        s.search("");
        assertEquals(3, rows(all).size());

        // the German entry, while the translator is set to English-German
        all.lvHistory.performItemClick(HistorySteps.row(all, 1), 1, all.lvHistory.getAdapter().getItemId(1));
        MainScreen.waitFor("the translator page", s.translator::isVisible, 10);
        assertEquals("danke", ((EditText) s.translator.getView().findViewById(R.id.edText)).getText().toString());
        // Opening the entry sets the translator's spinners to its stored source and target.
        assertEquals("4", selected(s.translator.getInDirCtrl()));
        assertEquals("1", selected(s.translator.getOutDirCtrl()));
        assertTrue(s.translator.getTargetHtm(), s.translator.getTargetHtm().contains("thanks"));
    }

    @Test
    public void rowMenuSharesAndDeletesAfterAskingAndClearEmptiesTheList() throws Exception {
        s.translate("hello");
        s.translate("goodbye");
        s.translate("thanks");
        HistoryFragment all = s.openHistory();

        // Row 0 is "thanks"; the shared text is its translation, not the source.
        s.rowMenu(all, 0, R.string.history_share);
        Intent chooser = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("danke", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // the row's menu: delete asks first; "no" keeps the row, "yes" removes it
        s.rowMenu(all, 1, R.string.history_delete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreen.idle(100);
        // Row 1 is "goodbye", which "no" keeps.
        assertEquals(Arrays.asList("thanks", "goodbye", "hello"), rows(all));
        s.rowMenu(all, 1, R.string.history_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle(100);
        assertEquals(Arrays.asList("thanks", "hello"), rows(all));

        // the screen's clear: after "yes" the list is empty and says so
        s.menu(R.id.menu_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle(100);
        assertEquals(Collections.emptyList(), rows(all));
        assertTrue(all.getView().findViewById(R.id.labelNoRecords).isShown());
        // The store saves in the background, so the test waits until the saved history reads back
        // empty.
        MainScreen.waitFor("the emptied history saved", () -> History.get().read(s.app).isEmpty(), 10);
    }

    @Test
    public void signedOutStarringAndSyncAskToSignInAndChangeNothing() {
        // No sign-in was done in setup, so every favourite action here should only show this
        // toast.
        String signIn = s.app.getString(R.string.core_sign_in_required);
        s.translate("hello");
        s.translator.getView().findViewById(R.id.ibFavTrans).performClick();
        assertEquals(signIn, ShadowToast.getTextOfLatestToast());

        HistoryFragment all = s.openHistory();
        // Reset before each action so each assert sees that action's own toast.
        ShadowToast.reset();
        HistorySteps.star(all, 0);
        assertEquals(signIn, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        s.menu(R.id.menu_refresh);
        assertEquals(signIn, ShadowToast.getTextOfLatestToast());

        // Neither the translator star nor the history star reached the store, and the favourites
        // tab shows its empty label.
        assertTrue(Favorites.get().getElements(s.app).isEmpty());
        assertEquals(Collections.emptyList(), rows(s.tab(1)));
        assertTrue(s.page().getView().findViewById(R.id.labelNoRecords).isShown());
    }

    /**
     * Spinner items are SpinnerData; their value is compared with the direction codes the test
     * expects.
     */
    private static String selected(Spinner spinner) {
        return ((SpinnerData) spinner.getSelectedItem()).value;
    }
}
