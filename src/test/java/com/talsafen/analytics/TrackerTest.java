/*
 * Checks screen reporting by reading Robolectric's captured log. screens() collects, in order,
 * every message under the FA tag that begins with the current-screen prefix. After the main screen
 * opens as Translator, the test clicks six drawer rows and expects each click to add one name. The
 * names need not match the row: PURCHASE reports "Offline" and HELP_FEEDBACK reports "Feedback".
 */
package com.talsafen.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.R;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J22: every screen reports itself to the tracker, which hands it to Firebase Analytics. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Test
    public void everyScreenOfTheDrawerReportsItselfToFirebase() throws Exception {
        localserver.TestServer.start();
        TRRUActivity activity = MainScreen.startBehindGate();
        MainScreen.idle(500);
        assertTrue(screens().contains(Tracker.Screen.Translator.name()));

        ListView drawer = activity.findViewById(R.id.viewDrawer).findViewById(R.id.listViewDrawerMenu);
        // The drawer's row order, so a row's list position is the header count plus its index;
        // with no header, HISTORY sits at 3.
        List<DRAWER_MENU_CMD> rows = Arrays.asList(DRAWER_MENU_CMD.TRANSLATOR, DRAWER_MENU_CMD.DIALOG, DRAWER_MENU_CMD.PHRASEBOOK,
                DRAWER_MENU_CMD.HISTORY, DRAWER_MENU_CMD.SPACE, DRAWER_MENU_CMD.PURCHASE, DRAWER_MENU_CMD.SETTINGS,
                DRAWER_MENU_CMD.HELP_FEEDBACK, DRAWER_MENU_CMD.ABOUT);
        List<String> reported = new ArrayList<>();
        for (DRAWER_MENU_CMD row : new DRAWER_MENU_CMD[]{DRAWER_MENU_CMD.DIALOG, DRAWER_MENU_CMD.HISTORY,
                DRAWER_MENU_CMD.SETTINGS, DRAWER_MENU_CMD.PURCHASE, DRAWER_MENU_CMD.HELP_FEEDBACK, DRAWER_MENU_CMD.ABOUT}) {
            int position = drawer.getHeaderViewsCount() + rows.indexOf(row);
            // No view is passed; the id comes from the adapter at that position, as a real tap
            // would give.
            drawer.performItemClick(null, position, drawer.getItemIdAtPosition(position));
            // Idling lets the new page attach and report itself before the log is read.
            MainScreen.idle(300);
            reported.add(lastScreen());
        }
        assertEquals(Arrays.asList("Dialog", "History", "Settings", "Offline", "Feedback", "About"), reported);
        // The tracker keeps the last reported screen as the active one.
        assertEquals("About", Tracker.getActiveScreen());
    }

    /** The last screen the Firebase stand-in was told of. */
    private static String lastScreen() {
        List<String> all = screens();
        assertTrue("no screen reported", !all.isEmpty());
        return all.get(all.size() - 1);
    }

    private static List<String> screens() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA"))
            if (item.msg.startsWith("Setting current screen to: "))
                names.add(item.msg.substring("Setting current screen to: ".length()));
        return names;
    }
}
