// Stand-in for the Yandex Mobile Ads SDK's NativeAdLoader. No ad server is reached here: every
// load answers no fill (NO_FILL) on the main looper, 1 s later.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestError;

public class NativeAdLoader {

    private static final long NO_FILL_DELAY_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private NativeAdLoadListener mListener;

    public NativeAdLoader(Context context) {
    }

    public void setNativeAdLoadListener(NativeAdLoadListener listener) {
        mListener = listener;
    }

    public void loadAd(NativeAdRequestConfiguration configuration) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdFailedToLoad(new AdRequestError(AdRequestError.NO_FILL, "Ad request completed successfully, but there are no ads available."));
                }
            }
        }, NO_FILL_DELAY_MS);
    }
}
