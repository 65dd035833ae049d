/*
 * Runs the same slot lifecycle as AdMobLoader, but with a Yandex BannerAdView in place of the
 * AdMob view and no custom-event adapters. It reuses the base status machine, timer and
 * request-time stamps. Because createAd and refreshAd are overridden, setStatus's DESTROY-to-START
 * path and the timer tick reach the Yandex versions. Load failures go through the base onErrorAd,
 * which reloads through this class's refreshAd.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

public class YandexAdLoader extends AdMobLoader
{
    /**
     * 320 × 50 dp, used both for the inline ad size and for the layout size; at density 3.0 the
     * view gets 960 × 150 px. These fields hide the base constants.
     */
    public static final int AD_SIZE_WIDTH = 320;
    public static final int AD_SIZE_HEIGHT = 50;
    BannerAdView adView;
    /**
     * Built once per createAd and resent by every refreshAd.
     */
    private AdRequest adRequest;

    /**
     * Handles the ids as AdMobLoader.intializeAdmobSDK does and writes the same static fields, but
     * starts the Yandex SDK, whose completion callback does nothing.
     */
    public static void intializeSDK(Context context, String AdmobAppId, String AdmobBannerId) {
        String AdmobUnitId = AdmobAppId;
        if (AdmobUnitId == null || AdmobUnitId.isEmpty()) {
            AdmobUnitId = context.getResources().getString(R.string.admob_app_id);
        }
        s_unitId = AdmobBannerId;
        s_appId = AdmobUnitId;

        MobileAds.initialize(context, new InitializationListener() {
            @Override public void onInitializationCompleted() {
                // Вызывается после завершения инициализации. Теперь можно загрузить рекламу.
            }
        });

    }

    public YandexAdLoader(Activity activity, int adPlaceRes, View ad)
    {
        super(activity, adPlaceRes, ad);
    }
    public YandexAdLoader(Activity activity, int adPlaceRes, View offlineAd, boolean onlyAdMob)
    {
        super(activity, adPlaceRes, offlineAd, onlyAdMob);
    }

    /**
     * Unlike the base version, it does not detach an earlier view; destroyAd does that before the
     * DESTROY-to-START path builds a new one.
     */
    protected void createAd()
    {
        log("createAd()");
        if (mActivity == null)
            return;

        ViewGroup container = (ViewGroup) mActivity.findViewById(mAdPlaceRes);
        if (container == null)
            return;

        setStatus(EStatus.CREATED);

        try {


            if (mOfflineAd != null)
            {
                isVisibleOfflineAd = mOfflineAd.getVisibility() == View.VISIBLE;
            }

            adView = new BannerAdView(mActivity);
            String AdmobUnitId = null;
            if (s_unitId != null && !s_unitId.isEmpty()) {
                AdmobUnitId = AdMobLoader.s_unitId;
            } else {
                AdmobUnitId = mActivity.getString(R.string.admob_unit_id);
            }
            adView.setAdUnitId(AdmobUnitId);
            // The same dp values go to BannerAdSize.inlineSize and, multiplied by density, to the
            // layout params.
            adView.setAdSize(BannerAdSize.inlineSize(mActivity, AD_SIZE_WIDTH, AD_SIZE_HEIGHT));
            adView.setVisibility(View.VISIBLE);

            float dpi = mActivity.getResources().getDisplayMetrics().density;
            int width = (int) (AD_SIZE_WIDTH * dpi);
            int height = (int) (AD_SIZE_HEIGHT * dpi);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);

            adView.invalidate();
            container.addView(adView, layoutParams);


            // Set before loadAd, so the first result reaches it.
            adView.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {
                    log("onAdLoaded()");

                    updateReqTime();
                    // Hides the fallback directly with GONE, with no animation and without the
                    // status checks of the base visibleOfflineAd.
                    if (mOfflineAd != null)
                        mOfflineAd.setVisibility(View.GONE);
                    isVisibleOfflineAd = false;
                }

                @Override
                public void onAdFailedToLoad(final AdRequestError error) {
                    updateReqTime();

                    // The base onErrorAd stamps the time again and reloads through this class's
                    // refreshAd.
                    onErrorAd();
                }

                @Override
                public void onAdClicked() {
                    // Called when a click is recognized on this Ad.
                }

                @Override
                public void onLeftApplication() {
                    // Called when user is about to leave application (e.g., to go to the browser), as a result of a click on the ad.
                }

                @Override public void onReturnedToApplication() {
                    // Called when user returns to the application.
                }

                @Override
                public void onImpression(ImpressionData impressionData) {
                    // Called when an impression is recorded for an ad.
                }
            });

            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            startTimer();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("createAd() Exception: " + e.toString());
        }
    }

    /**
     * Unlike the base, no view or adapter is resumed: only the request time is reset and the timer
     * restarted.
     */
    public void resumeAd()
    {
        try
        {
            if (!setStatus(EStatus.START))
                return;

            log("resumeAd()");

            if (isVisibleOfflineAd && mOfflineAd != null)
            {
                mOfflineAd.invalidate();
            }

            updateReqTime();
            startTimer();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("resumeAd() Exception: " + e.toString());
        }
    }

    /**
     * Only the timer stops; the banner view itself is not paused.
     */
    public void pauseAd()
    {
        try
        {
            if (status == EStatus.CREATED)
                setStatus(EStatus.START);

            if (!setStatus(EStatus.STOP))
                return;

            log("pauseAd()");
            stopTimer();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("pauseAd() Exception: " + e.toString());
        }
    }

    /**
     * Detaches the view from its parent before destroying it, so a later createAd adds into an
     * empty slot.
     */
    public void destroyAd()
    {
        try
        {
            if (!setStatus(EStatus.DESTROY))
                return;

            log("destroyAd()");
            stopTimer();

            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null)
                parent.removeView(adView);
            adView.destroy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("destroyAd() Exception: " + e.toString());
        }
    }

    /**
     * The timer calls this from its own thread, so the reload is posted to the UI thread; it
     * always returns true.
     */
    public boolean refreshAd()
    {
        try
        {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        // отправляем повторный запрос владельцу отображения рекламы
                        adView.loadAd(adRequest);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        log("refreshAd() Exception: " + e.toString());
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("refreshAd() Exception: " + e.toString());
        }

        return true;
    }

    /**
     * Being private, this hides rather than overrides AdMobLoader's method. Nothing here calls
     * this empty one, while onErrorAd still reaches the base version.
     */
    private void visibleOfflineAd(boolean visible)
    {
    }
}
