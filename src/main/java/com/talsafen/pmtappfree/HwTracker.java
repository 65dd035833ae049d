/*
 * Sends the app's analytics through HMS Analytics. send turns an event into an HMS event named by
 * its category, with action, label and value in the bundle. sendScreen reports a page start under
 * the screen name together with the activity's class name. The dispatch and session calls do
 * nothing here.
 */
package com.talsafen.pmtappfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.talsafen.analytics.CustomVar;
import com.talsafen.analytics.ITracker;

import java.util.ArrayList;

/**
 * The Huawei version's tracker: events and screens go to HMS Analytics, as TrackerFirebase sends
 * them to Firebase in the Play version.
 */
public class HwTracker implements ITracker {

    private final HiAnalyticsInstance analytics;

    public HwTracker(Context context) {
        analytics = HiAnalytics.getInstance(context);
    }

    @Override
    public void send(String category, String action, String label, long value, ArrayList<CustomVar> listCustomVar) {
        // Only these three fields are sent, under fixed keys; the custom variables are not added
        // to the bundle.
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putLong("value", value);
        analytics.onEvent(category, bundle);
    }

    @Override
    public void sendScreen(Activity context, String screenName) {
        analytics.pageStart(screenName, context.getClass().getName());
    }

    @Override
    public void setDispatchPeriod(int period) { }

    @Override
    public void endSession() { }

    @Override
    public void startSession() { }

    @Override
    public void close() { }
}
