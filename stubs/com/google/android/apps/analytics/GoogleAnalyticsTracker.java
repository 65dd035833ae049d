// Stand-in for the Google Analytics for Android SDK v1 GoogleAnalyticsTracker. Nothing is
// dispatched anywhere: events are only written to the verbose log.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker sInstance;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    public boolean setCustomVar(int index, String name, String value, int scope) {
        return true;
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.v(TAG, "trackEvent: " + category + "/" + action + "/" + label + "/" + value);
    }
}
