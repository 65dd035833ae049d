// Stand-in for the myTarget SDK's AdMob custom-event banner adapter. No ad server is reached here:
// every request answers no fill to the listener on the main looper, 1 s later.
package com.my.target.ads.mediation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class MyTargetAdmobCustomEventBanner implements CustomEventBanner {

    private static final long NO_FILL_DELAY_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String serverParameter,
                                AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }, NO_FILL_DELAY_MS);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
