// Stand-in for Google Mobile Ads' (19.x) custom-event CustomEventBannerListener interface.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();

    void onAdClicked();
}
