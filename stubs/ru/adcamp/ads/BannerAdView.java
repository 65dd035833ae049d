// Stand-in for the AdCamp SDK's BannerAdView. No ad server is reached here: showAd answers no fill
// to onLoadingFailed on the main looper, 1 s later.
package ru.adcamp.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerAdView extends FrameLayout {

    private static final long NO_FILL_DELAY_MS = 1000;

    public interface BannerAdViewListener {
        void onBannerClicked(BannerAdView view, String url);

        void onBannerDisplayed(BannerAdView view);

        void onLoadingStarted(BannerAdView view);

        void onLoadingFailed(BannerAdView view, ErrorType errorType, String message);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPlacementId;
    private BannerAdViewListener mListener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public void setBannerAdViewListener(BannerAdViewListener listener) {
        mListener = listener;
    }

    public void showAd() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onLoadingFailed(BannerAdView.this, ErrorType.NO_FILL, "No ads for placement " + mPlacementId);
                }
            }
        }, NO_FILL_DELAY_MS);
    }
}
