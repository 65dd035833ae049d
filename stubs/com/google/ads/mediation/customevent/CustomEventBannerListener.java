// Stand-in for the legacy AdMob SDK's custom-event CustomEventBannerListener: only the callbacks
// the code calls.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

    void onReceivedAd(View view);

    void onFailedToReceiveAd();
}
