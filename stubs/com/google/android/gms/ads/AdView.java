// Stand-in for Google Mobile Ads' banner AdView. No ad server is reached here: every load answers
// no fill (ERROR_CODE_NO_FILL) on the main looper, 1 s later, as a network round trip would.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static final long NO_FILL_DELAY_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        }, NO_FILL_DELAY_MS);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mAdListener = null;
    }
}
