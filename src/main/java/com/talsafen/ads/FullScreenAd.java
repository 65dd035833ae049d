package com.talsafen.ads;

import android.app.Activity;

/**
 * Full-screen ad shown when the translator screen opens. It goes through the AdMob interstitial,
 * which shows at most once a day and not before four days after the first call.
 */
public class FullScreenAd {

    public static void startAdIVengo(Activity activity) {
        AdMobInterstitial.startAdFullScreen(activity);
    }
}
