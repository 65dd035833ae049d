/*
 * Builds the home-screen widget. Its text button opens an activity in this package through an
 * implicit VIEW intent. Its voice button appears only when speech recognition is available, and it
 * sends a broadcast back to this same provider. onUpdate builds one RemoteViews and applies it to
 * every widget id. onReceive matches the package-prefixed action and launches the recognizer. The
 * recognizer gets a PendingIntent for the same VIEW intent as its results target, and a language
 * taken from the PREF_IN_LANG preference.
 */
package com.talsafen.promtservicelib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class PMTActivityAppWidget extends AppWidgetProvider {
    /**
     * Only the suffix is stored; both places that use it prepend the runtime package name, so the
     * action is unique to the installed package.
     */
    private static final String ACTION_CLICK_VOICE_BUTTON = ".action.CLICK_VOICE_BUTTON";

    private RemoteViews getRemoteViews(Context context) {
        Log.d("Widget", "getRemoteViews");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(context.getPackageName());
        // Text-button target: the implicit VIEW intent is limited to this package, so only an
        // activity here that accepts ACTION_VIEW with the default category can receive it.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_pmt_main);

        boolean isRecognizeFeatureExist = PMTUtils.isRecognizeFeatureExist(context);

        if (isRecognizeFeatureExist) {
            Log.d("Widget", "getRemoteViews - isRecognizeFeatureExist");
            Intent recognIntent = new Intent(context, PMTActivityAppWidget.class);
            // The action is the package name plus the suffix, for example
            // "com.talsafen.promtservicelib.action.CLICK_VOICE_BUTTON". onReceive builds the same
            // concatenation, so the two must change together.
            recognIntent.setAction(context.getPackageName().concat(ACTION_CLICK_VOICE_BUTTON));
            PendingIntent pendingIntentRecog = PendingIntent.getBroadcast(context, 0, recognIntent, PendingIntent.FLAG_IMMUTABLE);
            widgetView.setOnClickPendingIntent(R.id.ibSpeakWidget, pendingIntentRecog);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the text
            // button does not shift.
            widgetView.setViewVisibility(R.id.ibSpeakWidget, View.INVISIBLE);
        }

        // Обработчик нажатий на кнопку
        widgetView.setOnClickPendingIntent(R.id.ibTextWidget, pi);
        return widgetView;
    }

    private void onClickVoiceButton(Context context) {
        Log.d("Widget", "onClickVoiceButton()");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(context.getPackageName());

        PendingIntent pendingIntent = null;
        // From M on, FLAG_MUTABLE lets the recognizer add its results as extras when it fires this
        // intent; older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        SharedPreferences prefs = context.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        // When no language has been stored, the Auto id is used.
        int inLang = prefs.getInt("PREF_IN_LANG", Slid.Auto.Id());
        // The app name is the label when no Langs entry matches the stored id, or when reading the
        // arrays throws.
        String inputLang = context.getString(R.string.app_name);

        try {
            TypedArray array = context.getResources().obtainTypedArray(R.array.Langs);

            // Each Langs element references a string array: element 0 is a numeric language id and
            // element 1 is its label. The loop never breaks, so the last matching entry wins.
            for (int i = 0; i < array.length(); i++) {
                int id = array.getResourceId(i, 0);
                if (id > 0) {
                    String[] strs = context.getResources().getStringArray(id);
                    if (strs != null) {
                        int lang = Integer.parseInt(strs[0]);
                        if (lang == inLang) {
                            inputLang = strs[1];
                        }
                    }

                }
            }
            array.recycle();

        }
        catch (Exception e) {
            Log.d("Widget", "Exception = " + e);
        }

        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a broadcast receiver
        // context, not from an activity.
        Intent i = PMTUtils.getInputVoiceIntent(inputLang, inLang);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pendingIntent);
        context.startActivity(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call comes first so that standard widget broadcasts, such as updates, still
        // reach onUpdate. Only the voice-button action is handled below.
        super.onReceive(context, intent);
        Log.d("Widget", "onReceive(" + intent.getAction() + ")");

        if (intent.getAction().equals(context.getPackageName().concat(ACTION_CLICK_VOICE_BUTTON))) {
            onClickVoiceButton(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        try {
            // One RemoteViews instance is built once and pushed to every widget id, so all
            // instances look and behave the same.
            RemoteViews widgetView = getRemoteViews(context);

            for (int appID : appWidgetIds) {
                appWidgetManager.updateAppWidget(appID, widgetView);
            }
        } catch (Exception e) {
        }

    } // public void onUpdate
}
