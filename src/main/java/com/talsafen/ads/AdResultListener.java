/*
 * Callbacks through which adapters report banner loads and failures to a loader.
 */
package com.talsafen.ads;

import com.google.android.gms.ads.AdView;

public interface AdResultListener
{
    void onErrorAd();
    void onLoadAd();
    public AdView getAdMobView();
}
