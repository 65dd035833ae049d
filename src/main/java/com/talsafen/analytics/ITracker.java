/*
 * Contract for the analytics backends to which Tracker forwards events, screen views, session
 * start and end, dispatch period and shutdown.
 */
package com.talsafen.analytics;

import android.app.Activity;

import java.util.ArrayList;

public interface ITracker {
    public void close();
    public void setDispatchPeriod(int period);
    public void endSession();
    public void send(String category, String action, String label, long value, ArrayList<CustomVar> listCustomVar);
    public void sendScreen(Activity context, String screenName);
    public void startSession();
}
