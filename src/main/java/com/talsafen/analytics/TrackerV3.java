/*
 * Backend with only empty methods: it keeps no context and discards every event, screen and
 * session call.
 */
package com.talsafen.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class TrackerV3 implements ITracker {

	public TrackerV3( Context context ){}

	@Override
	public void close() {
	}

	@Override
	public void send(String category, String action, String label, long value, ArrayList<CustomVar> listCustomVar ) {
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
	public void startSession() {
	}
}
