/*
 * Tests TRRUActivity's start. A plain launch must stop at the licence-refusal AlertDialog, with no
 * drawer layout and no fragments behind it, and its OK button must finish the activity. A launch
 * through MainScreen.startBehindGate, with the test server running, must show no alert. It must
 * list the drawer titles in a fixed order taken from string resources, and show a visible
 * TranslatorFragment with the app title and the text field. After each idle, the dialog is read
 * from ShadowDialog's latest one.
 */
package com.talsafen.pmtappfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talsafen.drawermenu.MySimpleAdapter;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.TranslatorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** J1: the start through the licence gate to the main screen with its drawer. */
@RunWith(RobolectricTestRunner.class)
public class TRRUActivityTest {

    @Test
    public void startedAsUsersStartItShowsOnlyTheLicenceRefusal() {
        TRRUActivity activity = MainScreen.launch().setup().get();
        // Lets pending main-thread work run, so the refusal dialog exists before it is looked up.
        MainScreen.idle(1000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        AlertDialog refusal = (AlertDialog) dialog;
        assertEquals(activity.getString(R.string.license_not_found),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // The positive button carries the OK text and the negative one carries Buy; the click
        // below uses the positive one.
        assertEquals(activity.getString(R.string.ok), refusal.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.buy), refusal.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // no main screen behind it
        assertNull(activity.findViewById(R.id.layoutDrawer));
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        // The click runs the button's handler, and the idle afterwards lets the finish request
        // take effect before isFinishing is checked.
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void behindTheGateTheDrawerListsItsEntriesAndTheTranslatorOpens() throws Exception {
        // The test server is started before the activity exists.
        localserver.TestServer.start();
        TRRUActivity activity = MainScreen.startBehindGate();
        MainScreen.idle(500);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes when there is no dialog, a dialog that is not an AlertDialog, or an alert that is
        // no longer showing, that is, when no gate is up.
        assertFalse(dialog instanceof AlertDialog && dialog.isShowing());

        // This array fixes both which entries are expected and their order; the shown list must
        // match it element by element.
        DRAWER_MENU_CMD[] order = {DRAWER_MENU_CMD.TRANSLATOR, DRAWER_MENU_CMD.DIALOG, DRAWER_MENU_CMD.PHRASEBOOK,
                DRAWER_MENU_CMD.HISTORY, DRAWER_MENU_CMD.SPACE, DRAWER_MENU_CMD.PURCHASE, DRAWER_MENU_CMD.SETTINGS,
                DRAWER_MENU_CMD.HELP_FEEDBACK, DRAWER_MENU_CMD.ABOUT};
        List<String> expected = new ArrayList<>();
        for (DRAWER_MENU_CMD cmd : order)
            expected.add(cmd.getResTitleId() == 0 ? "" : activity.getString(cmd.getResTitleId()));
        ListView drawer = activity.findViewById(R.id.viewDrawer).findViewById(R.id.listViewDrawerMenu);
        List<String> shown = new ArrayList<>();
        // Header rows are counted in the adapter but are not entries, so reading starts after
        // them. Each entry item must be a HashMap holding its title under KEY_TITLE; any other
        // type throws ClassCastException.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getAdapter().getCount(); i++)
            shown.add((String) ((HashMap<?, ?>) drawer.getAdapter().getItem(i)).get(MySimpleAdapter.KEY_TITLE));
        assertEquals(expected, shown);

        // Pages are tagged with their drawer command's toString(), so the translator page is found
        // under TRANSLATOR's name.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        assertTrue(page instanceof TranslatorFragment && page.isVisible());
        assertEquals(activity.getString(R.string.app_name_big), activity.getTitle().toString());
        assertTrue(page.getView().findViewById(R.id.edText).isShown());
    }
}
