// Stand-in for the OneSignal Android SDK 4.x class OneSignal, under the obfuscated name z3_2 that
// the first commit imports. No push server is reached here, so no notification arrives by itself.
// Tags are kept in memory and handed back on a background thread, as getTags does. A tap on a
// notification goes through handleNotificationOpen, as in the SDK: the launch URL ("u" in the
// payload's "custom") opens in the browser, then the opened handler hears of it.
package com.onesignal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class z3_2 {

    /** OSRemoteNotificationReceivedHandler. */
    public interface b0_2 {
        void remoteNotificationReceived(Context context, t2_2 notificationReceivedEvent);
    }

    /** OSNotificationOpenedHandler. */
    public interface z_2 {
        void notificationOpened(s2_2 result);
    }

    /** OSGetTagsHandler. */
    public interface y_2 {
        void tagsAvailable(JSONObject tags);
    }

    static final JSONObject sTags = new JSONObject();

    static z_2 sOpenedHandler;

    /** provideUserConsent(consent). */
    public static void j1(boolean consent) {
    }

    /** setRequiresUserPrivacyConsent(required). */
    public static void K1(boolean required) {
    }

    /** setLocationShared(enable). */
    public static void H1(boolean enable) {
    }

    /** initWithContext(context). */
    public static void N0(Context context) {
    }

    /** setNotificationOpenedHandler(handler). */
    public static void I1(z_2 handler) {
        sOpenedHandler = handler;
    }

    /** handleNotificationOpen: the user tapped a notification with this raw payload. */
    static void handleNotificationOpen(Context context, String rawPayload) {
        try {
            String url = new JSONObject(new JSONObject(rawPayload).optString("custom", "{}")).optString("u");
            if (!url.isEmpty()) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (JSONException e) {
        }
        if (sOpenedHandler != null) {
            sOpenedHandler.notificationOpened(new s2_2(new OSNotification(rawPayload)));
        }
    }

    /** sendTags(keyValues). */
    public static void C1(JSONObject keyValues) {
        synchronized (sTags) {
            JSONArray names = keyValues.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                try {
                    sTags.put(names.getString(i), keyValues.get(names.getString(i)).toString());
                } catch (JSONException e) {
                }
            }
        }
    }

    /** deleteTags(jsonArrayString). */
    public static void E(String jsonArrayString) {
        synchronized (sTags) {
            try {
                JSONArray keys = new JSONArray(jsonArrayString);
                for (int i = 0; i < keys.length(); i++) {
                    sTags.remove(keys.getString(i));
                }
            } catch (JSONException e) {
            }
        }
    }

    /** getTags(handler): an empty set is handed over as null. */
    public static void x0(final y_2 handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject tags = null;
                synchronized (sTags) {
                    try {
                        if (sTags.length() > 0) {
                            tags = new JSONObject(sTags.toString());
                        }
                    } catch (JSONException e) {
                    }
                }
                handler.tagsAvailable(tags);
            }
        }).start();
    }
}
