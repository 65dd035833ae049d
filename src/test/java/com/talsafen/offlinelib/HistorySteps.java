package com.talsafen.offlinelib;

import android.content.Context;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.promtservicelib.favoritelogs.FavoriteLog;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Steps the history tests (and the offline dictionary's) share: the main screen with an empty history, translating, the history screen's controls. */
public final class HistorySteps {
    final Context app;
    public final TRRUActivity activity;
    public final TranslatorFragment translator;
    PagedHistoryFragment paged;

    /** Starts the app behind the licence gate with no history and no favourites; the translator page is ready. */
    public HistorySteps() throws Exception {
        localserver.TestServer.start();
        waitForSyncs(); // an earlier test's syncs would write into the stores' static caches
        activity = MainScreen.startBehindGate();
        app = activity.getApplicationContext();
        // the stores keep their lists in static caches, which outlive a test's files
        History.get().clear(app);
        Favorites.get().clear(app);
        new FavoriteLog(app).fileDeleted(app);
        translator = (TranslatorFragment) activity.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        MainScreen.waitFor("directions from the service", () -> translator.getInDirCtrl().getCount() > 0, 30);
    }

    /** Signs in at the stand-in passport and keeps the token as AccountActivityBase does. */
    void signIn(String user) {
        Synchronize s = new Synchronize();
        s.sendRequestUrlEncoded(ConfigFile.getPassportApiUrl(app) + "/Token",
                "grant_type=password&username=" + user + "&password=secret", null,
                s.new Callback2<String, String>() {
                    public void Call(String response, String error) {
                        PromtPassportUtils.writeTokenFile(response, app);
                        PromtPassportUtils.setPromtToken(app, response);
                    }
                });
    }

    /** Types the text, taps translate and waits until the translation is in the history. */
    public void translate(String text) {
        int before = History.get().getElements(app).size();
        ((EditText) translator.getView().findViewById(R.id.edText)).setText(text);
        translator.getView().findViewById(R.id.fabTranslate).performClick();
        MainScreen.waitFor("the translation of " + text, () -> History.get().getElements(app).size() > before, 30);
        MainScreen.idle(100);
    }

    /** The drawer's HISTORY entry; the All tab is shown first. */
    HistoryFragment openHistory() {
        activity.onDrawerMenuItemClick(DRAWER_MENU_CMD.HISTORY, null);
        MainScreen.idle(500);
        paged = (PagedHistoryFragment) activity.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.HISTORY.toString());
        MainScreen.waitFor("the All tab", () -> paged.isVisible() && page() != null, 10);
        return page();
    }

    /** Taps the tab's title on the strip and returns its page. */
    HistoryFragment tab(int index) {
        View strip = ((ViewGroup) paged.getView().findViewById(R.id.sliding_tabs)).getChildAt(0);
        ((ViewGroup) strip).getChildAt(index).performClick();
        MainScreen.waitFor("tab " + index, () -> page() != null && page().getArguments().getInt(HistoryFragment.ARGUMENT_PAGE_MODE) == index, 10);
        MainScreen.idle(100);
        return page();
    }

    /** The page the pager shows. */
    HistoryFragment page() {
        try {
            Field f = PagedHistoryFragment.class.getDeclaredField("mAdapter");
            f.setAccessible(true);
            Object a = f.get(paged);
            return a == null ? null : ((PagedHistoryFragment.HistoryFragmentPagerAdapter) a).getCurrentFragment();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps an item of the history screen's menu on the toolbar. */
    void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbarMain);
        toolbar.getMenu().performIdentifierAction(id, 0);
        MainScreen.idle(100);
    }

    void search(String text) {
        Toolbar toolbar = activity.findViewById(R.id.toolbarMain);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        MainScreen.idle(100);
    }

    /** The sources the page lists, top to bottom. */
    static List<String> rows(HistoryFragment page) {
        ListView lv = page.lvHistory;
        List<String> keys = new ArrayList<>();
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++)
            keys.add((String) ((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("source"));
        return keys;
    }

    /** The shown view of a row (0 is the first row below any header). */
    static View row(HistoryFragment page, int row) {
        ListView lv = page.lvHistory;
        return lv.getChildAt(row + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    /** Taps the row's star. */
    static void star(HistoryFragment page, int row) {
        row(page, row).findViewById(R.id.favorite).performClick();
        MainScreen.idle(100);
    }

    /** Taps the row's menu button, then the item with this title in the popup menu it shows. */
    void rowMenu(HistoryFragment page, int row, int title) throws Exception {
        row(page, row).findViewById(R.id.history_item_menu).performClick();
        MainScreen.idle(100);
        Object wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        List<?> windows = (List<?>) wmg.getClass().getMethod("getWindowViews").invoke(wmg);
        ListView menu = findList((View) windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(activity.getString(title))) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                MainScreen.idle(100);
                return;
            }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    private static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView lv = findList(((ViewGroup) v).getChildAt(i));
                if (lv != null)
                    return lv;
            }
        return null;
    }

    /** Waits until the background work queued so far (the syncs, the stores' saves) has run, and then its results on the main looper. */
    static void waitForSyncs() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown); // the syncs run one after another on AsyncTask's serial executor
        MainScreen.waitFor("the syncs", () -> done.getCount() == 0, 30);
        MainScreen.idle(500);
    }
}
