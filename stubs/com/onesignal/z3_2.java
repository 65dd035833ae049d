// Stand-in for the OneSignal Android SDK 4.x class OneSignal, under the obfuscated name z3_2 that
// the first commit imports. No push server is reached here, so no notification ever arrives or
// opens. Tags are kept in memory and handed back on a background thread, as getTags does.
package com.onesignal;

import android.content.Context;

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

    private static final JSONObject sTags = new JSONObject();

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
