package com.onesignal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * For the tests: what the OneSignal SDK does on the device when a push message of the app arrives
 * or its notification is tapped, through the stand-in's package-private parts.
 */
public final class Notifications {

    private Notifications() {
    }

    /** A new process: no opened handler set yet, no tags. */
    public static void reset() {
        z3_2.sOpenedHandler = null;
        synchronized (z3_2.sTags) {
            JSONArray names = z3_2.sTags.names();
            for (int i = 0; names != null && i < names.length(); i++)
                z3_2.sTags.remove(names.optString(i));
        }
    }

    /** Whether the app has set its notification-opened handler (PromtPush.initialize does). */
    public static boolean opensAreHandled() {
        return z3_2.sOpenedHandler != null;
    }

    /** The user taps a notification with this raw payload. */
    public static void tap(Context context, String rawPayload) {
        z3_2.handleNotificationOpen(context, rawPayload);
    }

    /**
     * A message arrives: the extension named in the manifest's meta-data gets it, and the builder
     * of the notification it completes with is returned, its extender applied.
     */
    public static NotificationCompat.Builder receive(Context context, String rawPayload) throws Exception {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String name = info.metaData.getString("com.onesignal.NotificationServiceExtension");
        z3_2.b0_2 extension = (z3_2.b0_2) Class.forName(name).getDeclaredConstructor().newInstance();
        t2_2 event = new t2_2(new OSNotification(rawPayload));
        extension.remoteNotificationReceived(context, event);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "push");
        return ((i2_2) event.mCompleted).mExtender.extend(builder);
    }

    /** The tags as getTags hands them over (an empty object for none). */
    public static JSONObject tags() throws InterruptedException {
        final JSONObject[] got = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        z3_2.x0(tags -> {
            got[0] = tags;
            latch.countDown();
        });
        latch.await(2, TimeUnit.SECONDS);
        return got[0] == null ? new JSONObject() : got[0];
    }
}
