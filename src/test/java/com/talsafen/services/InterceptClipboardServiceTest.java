/*
 * Tests, under Robolectric, that the settings checkbox or the stored preference decides whether
 * the app starts InterceptClipboardServiceONE, and that a copied sentence comes back as a
 * notification with the English text and its Russian translation. Robolectric only records service
 * starts and stops, so each test builds the service from the recorded intent and destroys it
 * itself. The set-up starts the shared local server and commits the English-to-Russian pair before
 * any screen opens.
 */
package com.talsafen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.PMTPreferencesONE;
import com.talsafen.pmtappfree.R;
import com.talsafen.pmtappfree.TRRUActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** J17: the clipboard translation service, switched on and off in the settings. */
@RunWith(RobolectricTestRunner.class)
public class InterceptClipboardServiceTest {

    /**
     * Id the tests expect the service to post its notification under; every lookup and every
     * absence check uses it.
     */
    private static final int NOTIFY_ID = 4096;

    private Application app;
    private NotificationManager notifications;
    private ClipboardManager clipboard;

    /**
     * Runs before each test; the server starts once per JVM, but its config is rewritten each time
     * into that test's fresh external storage.
     */
    @Before
    public void englishToRussian() throws Exception {
        localserver.TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Committed before any screen starts, so the app reads this language pair when it opens.
        MainScreen.englishToRussian().commit();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void copiedSentenceIsTranslatedIntoANotificationUntilTheSettingIsTurnedOff() throws Exception {
        TRRUActivity main = MainScreen.startBehindGate();
        // Robolectric records the settings screen's start instead of running it, so the test
        // checks the recorded intent and builds the screen from it; setup() takes it through
        // create, start and resume so its list has an adapter.
        main.onDrawerMenuItemClick(DRAWER_MENU_CMD.SETTINGS, null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PMTPreferencesONE.class.getName(), open.getComponent().getClassName());
        PMTPreferencesONE settings = Robolectric.buildActivity(PMTPreferencesONE.class, open).setup().get();

        // Nothing is stored yet, so this click checks the box, and the app is expected to start
        // the service.
        clickPreference(settings, "PREF_INTERCEPT_CLIPBOARD");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InterceptClipboardServiceONE.class.getName(), started.getComponent().getClassName());
        ServiceController<InterceptClipboardServiceONE> service =
                Robolectric.buildService(InterceptClipboardServiceONE.class, started).create().startCommand(0, 1);

        clipboard.setPrimaryClip(ClipData.newPlainText("user", "Hello world"));
        // The translation goes through the local server, so the notification is polled for rather
        // than expected at once.
        MainScreen.waitFor("the notification", () -> shadowOf(notifications).getNotification(NOTIFY_ID) != null, 30);
        Notification n = shadowOf(notifications).getNotification(NOTIFY_ID);
        assertEquals("Hello world", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Привет мир", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Share comes first and Close second; the other test sends Close by index 1.
        assertEquals(2, n.actions.length);
        assertEquals(app.getString(R.string.notify_action_share), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.close), n.actions[1].title.toString());
        // open in the app: the copied text goes to the app's own screen, to be translated there
        Intent inApp = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, inApp.getAction());
        assertEquals("Hello world", inApp.getStringExtra(Intent.EXTRA_TEXT));
        // The default 0 makes a missing extra fail the check.
        assertEquals(1, inApp.getIntExtra("com.talsafen.offline.extra.TRANSLATE", 0));
        // Resolving through the package manager checks that the manifest sends this ACTION_SEND to
        // TRRUActivity.
        assertEquals(TRRUActivity.class.getName(),
                app.getPackageManager().resolveActivity(inApp, 0).activityInfo.name);

        // The second click unchecks the box and the app is expected to stop the service;
        // Robolectric only records the stop, so the test destroys the service itself.
        clickPreference(settings, "PREF_INTERCEPT_CLIPBOARD");
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(InterceptClipboardServiceONE.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // Cancelled so that any notification found below can only come from the new clip.
        notifications.cancelAll();
        clipboard.setPrimaryClip(ClipData.newPlainText("user", "Good morning"));
        // Longer than the one-second window, leaving time for a translation to arrive, so a null
        // below means none was started.
        Thread.sleep(1500);
        MainScreen.idle(100);
        assertNull(shadowOf(notifications).getNotification(NOTIFY_ID));
    }

    @Test
    public void onALaterStartOnlyNewPlainTextIsTranslatedCloseRemovesTheNotificationAndTheSettingGatesTheStart() throws Exception {
        MainScreen.startBehindGate().finish(); // finished, its pack check's wait ends
        assertNull(clipboardServiceStarted()); // the setting is off
        // Stored with commit, so the value is on disk before the app starts again.
        app.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_INTERCEPT_CLIPBOARD", true).commit(); // as the tutorial's box or the settings store it
        MainScreen.startBehindGate().finish(); // the app started again
        // Both starts queue their service intents, so the helper scans them all for the clipboard
        // service.
        Intent started = clipboardServiceStarted();
        assertNotNull(started);
        ServiceController<InterceptClipboardServiceONE> service =
                Robolectric.buildService(InterceptClipboardServiceONE.class, started).create().startCommand(0, 1);

        // a link, a number and an empty clip are not translated (each in its own second)
        for (String clip : new String[]{"https://example.com/page", "12345", ""}) {
            // Each clip comes 1100 ms after the last, so none is dropped as a second change in the
            // same second; the null after them shows they were filtered out, not throttled.
            clipboard.setPrimaryClip(ClipData.newPlainText("user", clip));
            Thread.sleep(1100);
        }
        MainScreen.idle(100);
        assertNull(shadowOf(notifications).getNotification(NOTIFY_ID));

        // a second change within the same second is dropped
        while (System.currentTimeMillis() % 1000 > 300)
            Thread.sleep(20);
        // The loop above waits until at most 300 ms into a second, so both clips land in one
        // second: at 12.250 s the two calls run well before 13.000 s.
        clipboard.setPrimaryClip(ClipData.newPlainText("user", "Hello world"));
        clipboard.setPrimaryClip(ClipData.newPlainText("user", "Good morning"));
        MainScreen.waitFor("the notification", () -> shadowOf(notifications).getNotification(NOTIFY_ID) != null, 30);
        // Gives a late notification for the dropped clip time to replace this one before the title
        // is read.
        Thread.sleep(1500);
        Notification n = shadowOf(notifications).getNotification(NOTIFY_ID);
        assertEquals("Hello world", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Close comes back to the service, which removes the notification
        n.actions[1].actionIntent.send();
        Intent close = shadowOf(app).getNextStartedService();
        assertNotNull(close);
        // Delivered to the same service instance with start id 2, after which the notification
        // must already be gone.
        service.withIntent(close).startCommand(0, 2);
        assertNull(shadowOf(notifications).getNotification(NOTIFY_ID));
        service.destroy();
    }

    /** The clipboard service's start among all the services the app started so far, or null. */
    private Intent clipboardServiceStarted() {
        // Reads the record until it is empty, so starts of other services are used up too; the
        // last clipboard start found wins.
        Intent started = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (InterceptClipboardServiceONE.class.getName().equals(i.getComponent().getClassName()))
                started = i;
        return started;
    }

    /** As a tap on the preference's row in the settings list does. */
    private static void clickPreference(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CheckBoxPreference && key.equals(((CheckBoxPreference) item).getKey())) {
                // The list counts its header rows in item positions while the adapter does not, so
                // the header count is added to the adapter index.
                list.performItemClick(null, i + list.getHeaderViewsCount(), adapter.getItemId(i));
                MainScreen.idle(100);
                return;
            }
        }
        // Only CheckBoxPreference rows match; any other key or row type ends here.
        throw new AssertionError(key + " is not in the settings");
    }
}
