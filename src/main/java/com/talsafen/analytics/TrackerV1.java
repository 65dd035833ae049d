/*
 * Backend whose every method is empty, so all events, screens and session calls routed to it are
 * discarded; the constructor keeps neither the tracking id nor the context.
 */
package com.talsafen.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class TrackerV1 implements ITracker  {

    /**
     * Constructor
     * @param keyword - tracking Id
     * @param context - application context
     */
    public TrackerV1( String keyword, Context context ){ }

    @Override
    public void close() {
    }

    @Override
    public void send(String category, String action, String label, long value, ArrayList<CustomVar> listCustomVar) {
    }

    @Override
    public void sendScreen(Activity context, String screenName) {
    }

    @Override
    public void setDispatchPeriod(int period) {
    }

    @Override
    public void endSession() {
    }

    @Override
    public void startSession() { }
}
