// Stand-in for Google Mobile Ads' AdListener (the 19.x form, whose onAdFailedToLoad takes the int
// error code that the code overrides).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
