/*
 * Robolectric test of the main screen's drawer: a drawer row and a command each open their page
 * with its title, back returns to the translator, and findCommand maps push screen names to
 * commands. A page counts as open when the fragment under the command's tag is present and
 * visible.
 */
package com.talsafen.offlinelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drawer commands of the main screen: rows and commands open their pages, back returns. */
@RunWith(RobolectricTestRunner.class)
public class PMTProjActivityTest {

    @Test
    public void drawerRowsAndCommandsOpenTheirPagesAndBackReturnsToTheTranslator() throws Exception {
        localserver.TestServer.start();
        TRRUActivity activity = MainScreen.startBehindGate();
        FragmentManager fm = activity.getSupportFragmentManager();

        ListView drawer = activity.findViewById(R.id.viewDrawer).findViewById(R.id.listViewDrawerMenu);
        // The HISTORY row sits 3 rows below the drawer's headers.
        int history = drawer.getHeaderViewsCount() + 3;
        drawer.performItemClick(null, history, drawer.getItemIdAtPosition(history));
        MainScreen.idle(300);
        assertEquals(activity.getString(R.string.history_title), activity.getTitle().toString());
        assertTrue(visible(fm, DRAWER_MENU_CMD.HISTORY));

        activity.onBackPressed();
        MainScreen.idle(300);
        // Back restores the translator's title as well as its page.
        assertEquals(activity.getString(R.string.app_name_big), activity.getTitle().toString());
        assertTrue(visible(fm, DRAWER_MENU_CMD.TRANSLATOR));

        // this menu lists HELP_FEEDBACK only, which stands in for FEEDBACK (e.g. from a push)
        activity.onDrawerMenuItemClick(DRAWER_MENU_CMD.FEEDBACK, null);
        MainScreen.idle(300);
        assertEquals(activity.getString(R.string.help_title), activity.getTitle().toString());
        assertTrue(visible(fm, DRAWER_MENU_CMD.HELP_FEEDBACK));

        // push screen names: PURCHASE and OFFLINE share one, unknown names give SPACE
        assertEquals(DRAWER_MENU_CMD.PURCHASE, DRAWER_MENU_CMD.findCommand(DRAWER_MENU_CMD.OFFLINE.getScreenName()));
        assertEquals(DRAWER_MENU_CMD.SPACE, DRAWER_MENU_CMD.findCommand("no such screen"));
    }

    /**
     * Both the lookup and isVisible are needed, since a page that was left stays in the manager
     * under its tag.
     */
    private static boolean visible(FragmentManager fm, DRAWER_MENU_CMD cmd) {
        Fragment page = fm.findFragmentByTag(cmd.toString());
        return page != null && page.isVisible();
    }
}
