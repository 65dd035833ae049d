/*
 * Hands a push payload with a title and an alert to the library's receive entry point. It then
 * checks that the notification built from it uses the app's statusbaricon drawable as its small
 * icon.
 */
package com.talsafen.push;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.onesignal.Notifications;
import com.talsafen.promtservicelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J21: an arriving push message is shown with the app's status bar icon. */
@RunWith(RobolectricTestRunner.class)
public class PromtOneSignalReceiverTest {

    @Test
    public void anArrivingMessageGetsTheAppsStatusBarIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.app.Notification shown = Notifications.receive(app, "{\"title\":\"News\",\"alert\":\"Text\"}").build();
        assertEquals(R.drawable.statusbaricon, shown.getSmallIcon().getResId());
    }
}
