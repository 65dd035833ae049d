/*
 * Exercises the help screen opened from the main screen's drawer under Robolectric, with the local
 * TestServer serving the help pages. openHelp clicks the drawer's help row and returns the
 * fragment's content container. Topic rows there open HelpViewActivity on a server address whose
 * path depends on phone or tablet form. The first two children's feedback rows start an e-mail and
 * a store link. The about box from another drawer row is checked for its version, title and
 * licence link.
 */
package com.talsafen.offlinelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** J16: help topics and pages, feedback by e-mail, rating in the store, and the about box from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void helpListsItsTopicsAndOpensTheChosenPage() throws Exception {
        // start returns the server's base address, which prefixes every help page address.
        String base = localserver.TestServer.start();
        TRRUActivity main = MainScreen.startBehindGate();
        ViewGroup content = openHelp(main);

        List<String> titles = new ArrayList<>();
        List<View> topics = new ArrayList<>();
        // Children without a helpItem view are skipped, so only topic rows are collected.
        for (int i = 0; i < content.getChildCount(); i++) {
            View row = content.getChildAt(i).findViewById(R.id.helpItem);
            if (row != null) {
                topics.add(row);
                titles.add(((TextView) row.findViewById(R.id.help_label)).getText().toString());
            }
        }
        // The titles must match, in order, the first string of each array listed in help_content.
        assertEquals(topicTitles(main), titles);

        topics.get(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpViewActivity.class.getName(), open.getComponent().getClassName());
        // On the default screen size the first topic is translator.html under the phone path.
        String url = base + "/content/offlinedict/android/help/content/2.1/phone/translator.html";
        assertEquals(url, open.getDataString());
        HelpViewActivity page = Robolectric.buildActivity(HelpViewActivity.class, open).setup().get();
        // The page's WebView loads the same address the intent carried.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview_browser)).getLastLoadedUrl());
        // The topic's title becomes the action bar subtitle.
        assertEquals(titles.get(0), page.getSupportActionBar().getSubtitle().toString());
        // the page at that address is the one the app ships in its assets
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/help/phone/translator.html")), read(url));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aTabletGetsTheTabletFormOfThePage() throws Exception {
        String base = localserver.TestServer.start();
        TRRUActivity main = MainScreen.startBehindGate();
        ViewGroup content = openHelp(main);
        // The last child's topic is other_apps.html.
        View last = content.getChildAt(content.getChildCount() - 1).findViewById(R.id.helpItem);
        last.performClick();
        assertEquals(base + "/content/offlinedict/android/help/content/2.1/tablet/other_apps.html",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackWritesAnEmailWithTheSystemInfoAndRatingOpensTheStore() throws Exception {
        localserver.TestServer.start();
        TRRUActivity main = MainScreen.startBehindGate();
        Application app = RuntimeEnvironment.getApplication();
        // The installed versionName appears in the mail subject.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        ViewGroup content = openHelp(main);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the start's permission requests

        // Child 0 holds the feedback row, and child 1 the rating row.
        content.getChildAt(0).findViewById(R.id.feedbackItem).performClick();
        // The latest dialog is captured before waiting. The wait needs both a started activity and
        // that dialog closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        MainScreen.waitFor("the e-mail", () -> shadowOf(main).peekNextStartedActivity() != null && !progress.isShowing(), 30);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.core_feedback_email), mail.getDataString());
        // The subject is the caption followed by the app name and the version, each in angle
        // brackets.
        assertEquals(app.getString(R.string.feedback_message_caption) + "<" + app.getString(R.string.app_name) + "><" + version + ">",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(app.getString(R.string.feedback_message_body)));
        // The body includes an OS line giving the Android release and, in brackets, the API level.
        assertTrue(body, body.contains(app.getString(R.string.feedback_message_sysinfo_os) + ": Android " + Build.VERSION.RELEASE
                + " (Api " + Build.VERSION.SDK_INT + ")"));

        content.getChildAt(1).findViewById(R.id.feedbackItem).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // Rating stores 1 under PREF_FEEDBACK_NORATE. The default of 0 makes an unwritten key
        // fail.
        assertEquals(1, app.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getInt("PREF_FEEDBACK_NORATE", 0));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        localserver.TestServer.start();
        TRRUActivity main = MainScreen.startBehindGate();
        Application app = RuntimeEnvironment.getApplication();
        // Row 8 after the headers opens the about box.
        clickDrawer(main, 8);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AlertDialog && about.isShowing());
        assertEquals(app.getString(R.string.app_ver_string) + " " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) about.findViewById(R.id.tvVer)).getText().toString());
        // An empty about name falls back to the app name.
        assertEquals(app.getString(R.string.app_name_about).isEmpty() ? app.getString(R.string.app_name) : app.getString(R.string.app_name_about),
                ((TextView) about.findViewById(R.id.tvAppTitle)).getText().toString());

        // the licence link opens the agreement's web address in a browser
        TextView license = about.findViewById(R.id.tvLicense);
        ((Spanned) license.getText()).getSpans(0, license.length(), URLSpan.class)[0].onClick(license);
        // The started-activity queue is drained to its end, keeping the last ACTION_VIEW intent
        // found.
        Intent browser = null;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(next.getAction()))
                browser = next; // not the start's permission requests
        // Only the scheme of the agreement's address is checked.
        assertEquals("https", browser.getData().getScheme());
    }

    /** The drawer's HELP_FEEDBACK row: the help page with its feedback rows and topics. */
    private static ViewGroup openHelp(TRRUActivity main) {
        // Row 7 after the headers is the help entry.
        clickDrawer(main, 7);
        // The fragment is found by the tag HELP_FEEDBACK's name and must be visible once the click
        // is processed.
        HelpFragment help = (HelpFragment) main.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.HELP_FEEDBACK.toString());
        assertTrue(help.isVisible());
        return help.getView().findViewById(R.id.idHelpContent);
    }

    private static void clickDrawer(TRRUActivity main, int row) {
        ListView drawer = main.findViewById(R.id.viewDrawer).findViewById(R.id.listViewDrawerMenu);
        // Header rows come first among the list's positions, so the row index is offset by their
        // count.
        int position = drawer.getHeaderViewsCount() + row;
        // No row view is passed; the click carries only the position and its item id.
        drawer.performItemClick(null, position, drawer.getItemIdAtPosition(position));
        // Idling lets the click's fragment change or dialog take effect before the caller looks.
        MainScreen.idle(300);
    }

    private static List<String> topicTitles(Context context) {
        List<String> titles = new ArrayList<>();
        // help_content is an array of array resources, and the first string of each inner array is
        // its topic title.
        TypedArray topics = context.getResources().obtainTypedArray(R.array.help_content);
        for (int i = 0; i < topics.length(); i++)
            titles.add(context.getResources().getStringArray(topics.getResourceId(i, 0))[0]);
        // The TypedArray is recycled once it has been read.
        topics.recycle();
        return titles;
    }

    private static byte[] read(String url) throws Exception {
        // Fetches the page over HTTP; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
