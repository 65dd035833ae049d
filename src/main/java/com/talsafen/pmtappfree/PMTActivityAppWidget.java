/*
 * Builds each home-screen widget instance with two buttons: a text button that opens
 * PMTProjActivity and, when speech recognition is available, a speak button that launches the
 * recognizer and has it deliver its results to that same activity.
 */
package com.talsafen.pmtappfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.RemoteViews;

import com.talsafen.promtservicelib.PMTUtils;

public class PMTActivityAppWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A NullPointerException anywhere in the loop stops updating the remaining widget ids
		// without any report.
		try {
			int N = appWidgetIds.length;
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];

				Intent resultIntent = new Intent(ctx, PMTProjActivity.class);
				// Mutable so the speech recognizer can fill in its results as extras before firing
				// it.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_MUTABLE);

				RemoteViews views = new RemoteViews(ctx.getPackageName(),R.layout.widget_pmt_main);

				// speak button PendingIntent
				if (PMTUtils.isRecognizeFeatureExist(ctx)) {
					Intent speakIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					speakIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					speakIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, ctx.getString(R.string.app_name));
					speakIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					speakIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, resultPendingIntent);
					PendingIntent speakPendingIntent = PendingIntent.getActivity(ctx, 0, speakIntent, PendingIntent.FLAG_IMMUTABLE);
					views.setOnClickPendingIntent(R.id.ibSpeakWidget, speakPendingIntent);
				} else {
					// Without a recognizer the speak button is hidden but still takes up its
					// layout space.
					views.setViewVisibility(R.id.ibSpeakWidget, 4/* INVISIBLE */);
				}

				// text button
				views.setOnClickPendingIntent(R.id.ibTextWidget, resultPendingIntent);
				// Tell the widget manager
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		} catch (NullPointerException npe) {
			
		}
	}
}
