/*
 * Shows a full-screen AdMob interstitial on a throttled schedule. startAdFullScreen keeps a
 * next-allowed time in private shared preferences. Once that time has passed, it creates an
 * instance, stores a new time one day later and calls show. show opens a progress dialog and
 * starts the ad load. The load callback shows the ad on the stored activity and closes the dialog
 * whether loading succeeds or fails.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Calendar;
import java.util.Date;

public class AdMobInterstitial {

    private Activity mActivity;
    private InterstitialAd interstitialAd;
    private static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    private static final String ADMOB_UNIT_ID_INTERSTITIAL_AD = "ca-app-pub-0000000000000000/0000000000";
    private static final String PMT_SHARED_AD_PREF_NAME = "PMT_FREE_SHARED_AD_PREF_NAME";
    private static final String PMT_SHARED_AD_PREF_TIME = "FullscreenAdTime";
    private ProgressDialog progressDialog = null;


    /**
     * Shared by every load from this instance; progressDialog must be set before the load starts
     * so either outcome can dismiss it.
     */
    private InterstitialAdLoadCallback interstitialAdListener = new InterstitialAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            interstitialAd.show(mActivity);
            if (progressDialog != null) progressDialog.dismiss();
        }
    };

    public AdMobInterstitial(Context context) {
        // The context must be an Activity, otherwise this cast throws ClassCastException; the
        // activity is needed later to show the ad.
        this.mActivity = (Activity) context;
    }

    // Preference key for the next ad time, scoped to the app version
    private static String getTimePrefName(Context context) {
        String version = "";
        try {
            // Any lookup failure is swallowed and the version stays empty.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception exception) {
        }
        return String.format("%s_%s", PMT_SHARED_AD_PREF_TIME, version);
    }

    private void show() {
        if (mActivity == null) return;
        // Replaces any earlier dialog reference, so only the newest dialog is dismissed by the
        // callback.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setIcon(mActivity.getApplicationInfo().icon);
        progressDialog.setTitle(mActivity.getString(R.string.app_name));
        progressDialog.setMessage(mActivity.getString(R.string.loading_alert));
        progressDialog.show();
        Bundle extraBundle = new Bundle();
        InterstitialAd.load(mActivity, ADMOB_UNIT_ID_INTERSTITIAL_AD, new AdRequest.Builder().build(), interstitialAdListener);

    }

    // Shows the ad at most once a day, starting four days after the first call
    public static void startAdFullScreen(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PMT_SHARED_AD_PREF_NAME, Context.MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();
        String timePref = getTimePrefName(context);
        long timeInMillis = sp.getLong(timePref, 0);
        // No stored time yet, so the first allowed moment is set four days ahead; calendar itself
        // is moved forward too, so the check below sees no elapsed time on this call.
        if (0 == timeInMillis) {
            calendar.add(Calendar.DAY_OF_MONTH, 4);
            timeInMillis = calendar.getTime().getTime();
            sp.edit().putLong(timePref, timeInMillis).commit();
        }

        Date nextAfter = new Date(timeInMillis);
        // Passing the stored moment shows the ad and pushes the next allowed moment one day past
        // now.
        if (calendar.getTime().after(nextAfter)) {
            AdMobInterstitial w = new AdMobInterstitial(context);
            w.show();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            sp.edit().putLong(timePref, calendar.getTime().getTime()).commit();
        } else {
            // Whole days until the stored moment, truncated by integer division; for example, 4.5
            // days gives 4.
            long distanceDay = (nextAfter.getTime() - calendar.getTime().getTime()) / (1000 * 60 * 60 * 24);
            // A gap over four days (for example, a stored time 10 days ahead) is reset to now, so
            // the next call can show the ad.
            if (distanceDay < 0 || distanceDay > 4) {
                long time = (new Date()).getTime();
                sp.edit().putLong(timePref, time).commit();
            }
        }
    }
}
