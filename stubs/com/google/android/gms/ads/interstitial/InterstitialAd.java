// Stand-in for Google Mobile Ads' InterstitialAd. No ad server is reached here: every load answers
// no fill to the callback's onAdFailedToLoad on the main looper, 1 s later, so no ad is ever
// shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    private static final long NO_FILL_DELAY_MS = 1000;

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            }
        }, NO_FILL_DELAY_MS);
    }

    public abstract void show(Activity activity);
}
