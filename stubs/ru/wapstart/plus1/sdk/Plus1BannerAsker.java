// Stand-in for the WapStart Plus1 SDK's Plus1BannerAsker. No ad server is reached here: each start
// or refresh answers a failed download to the listener on the main looper, 1 s later.
package ru.wapstart.plus1.sdk;

import android.os.Handler;
import android.os.Looper;

public class Plus1BannerAsker {

    private static final long NO_FILL_DELAY_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Plus1BannerDownloadListener mDownloadListener;

    public Plus1BannerAsker(Plus1Request request, Plus1BannerView view) {
    }

    public void setRefreshDelay(int seconds) {
    }

    public void setRefreshRetryNum(int count) {
    }

    public void setRemoveBannersOnPause(boolean remove) {
    }

    public void disableAutoDetectLocation() {
    }

    public void setDisabledWebViewCorePausing(boolean disabled) {
    }

    public void setDownloadListener(Plus1BannerDownloadListener listener) {
        mDownloadListener = listener;
    }

    public void setCallbackUrl(String url) {
    }

    public void onResume() {
        refreshBanner();
    }

    public void onPause() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void refreshBanner() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onBannerLoadFailed(Plus1BannerDownloadListener.LoadError.DownloadFailed);
                }
            }
        }, NO_FILL_DELAY_MS);
    }
}
