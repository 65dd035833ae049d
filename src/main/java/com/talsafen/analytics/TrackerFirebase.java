/*
 * Firebase Analytics backend: each event becomes a Firebase event named by its category, with
 * action, label and value as bundle parameters, and custom variables are not sent. Screens are
 * reported through setCurrentScreen with a null class override, and the session, dispatch and
 * close calls do nothing.
 */
package com.talsafen.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class TrackerFirebase implements ITracker {

    private FirebaseAnalytics mFirebaseAnalytics;

    public TrackerFirebase( Context context ) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void send(String category, String action, String label, long value, ArrayList<CustomVar> listCustomVar) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putLong("value", value);
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    @Override
    public void sendScreen(Activity context, String screenName) {
        mFirebaseAnalytics.setCurrentScreen( context, screenName, null);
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
