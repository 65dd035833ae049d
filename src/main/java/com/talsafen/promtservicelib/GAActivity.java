package com.talsafen.promtservicelib;

import androidx.appcompat.app.AppCompatActivity;

import com.talsafen.analytics.Tracker;

/**
 * Base of the app's screens: each screen is reported to the analytics tracker under its class
 * name when it comes to the front. Screens inside one activity report their own names after that.
 */
public class GAActivity extends AppCompatActivity {

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.eventShowScreen(this, getClass().getSimpleName());
	}
}
